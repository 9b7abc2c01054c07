package com.pelrerix.app;

import android.content.DialogInterface;

/**
 * On cancel, termsDialogShown is cleared so the dialog can show again. Then voice mode is
 * re-entered or the radio is resynced.
 */
public final class MainCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final boolean reopen;

    public MainCancelListener(MainActivity a, boolean reopen) { this.activity = a; this.reopen = reopen; }

        @Override public void onCancel(DialogInterface dlg) {
            activity.termsDialogShown = false;
            if (reopen) activity.setVoiceMode(true, true);
            else        activity.syncModeRadio();
        }
}
