/*
 * Click handler that records agreement through DramaAppUtils.setAgreement, dismisses the dialog in
 * slot 0 if one is set, then runs the optional callback.
 */
package com.pelrerix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public final class ConfirmDismissListener implements View.OnClickListener {
public final Context context;
/**
 * Slot 0 is read only at click time, so it can be filled after this listener is built.
 */
public final AlertDialog[] dialogs;
public final Runnable callback;
public ConfirmDismissListener(Context context, AlertDialog[] dialogs, ConfirmAction callback) { this.context = context; this.dialogs = dialogs; this.callback = callback; }
 @Override
 public final void onClick(View v) { DramaAppUtils.setAgreement(this.context, true); if (this.dialogs[0] != null) { this.dialogs[0].dismiss(); } if (this.callback != null) { this.callback.run(); } }
}
