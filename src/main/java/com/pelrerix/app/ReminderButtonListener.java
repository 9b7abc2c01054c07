package com.pelrerix.app;

import android.content.Intent;
import android.view.View;

public final class ReminderButtonListener implements View.OnClickListener {
    public final int action;
    public final ReminderActivity activity;

    public ReminderButtonListener(ReminderActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                Intent it = new Intent(activity, MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(it);
                activity.finish();
                return;
            default:
                try { ReminderScheduler.snoozeReminder(activity); } catch (Throwable ignored) { }
                activity.finish();
                return;
        }
    }
}
