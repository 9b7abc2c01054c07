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
        int a = this.action;
        ReminderActivity act = this.activity;
        switch (a) {
            case 0:
                Intent it = new Intent(act, MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                act.startActivity(it);
                act.finish();
                return;
            default:
                try { ReminderScheduler.snoozeReminder(act); } catch (Throwable ignored) { }
                act.finish();
                return;
        }
    }
}
