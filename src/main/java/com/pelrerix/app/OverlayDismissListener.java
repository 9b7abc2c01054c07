package com.pelrerix.app;

import android.content.Context;
import android.view.View;

public final class OverlayDismissListener implements View.OnClickListener {
    public final Runnable action;
    public final Context context;
    public final boolean closeOverlay;

    public OverlayDismissListener(boolean closeOverlay, Context ctx, Runnable action) {
        this.closeOverlay = closeOverlay;
        this.context = ctx;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        if (this.closeOverlay) {
            ReminderScheduler.snoozeReminder(this.context);
        }
        Runnable r = this.action;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
        ReminderOverlay.dismissOverlay();
    }
}
