package com.pelrerix.app;

import android.annotation.TargetApi;

public abstract class ReminderWindowFlags {
    @TargetApi(27)
    public static void enableShowWhenLocked(ReminderActivity act) {
        act.setShowWhenLocked(true);
    }

    @TargetApi(27)
    public static void enableTurnScreenOn(ReminderActivity act) {
        act.setTurnScreenOn(true);
    }
}
