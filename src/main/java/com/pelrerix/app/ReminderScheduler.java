package com.pelrerix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

// 服务异常提醒的闹钟：到点打开 ReminderActivity（它只在服务已开启却没连上时显示）。
public abstract class ReminderScheduler {
    public static final long CHECK_MS = 60L * 60 * 1000;
    public static final long SNOOZE_MS = 3L * 60 * 60 * 1000;

    public static void scheduleAlarms(Context appCtx) {
        arm(appCtx, CHECK_MS);
    }

    // 稍后再提醒：闹钟往后挪
    public static void snoozeReminder(Context ctx) {
        arm(ctx.getApplicationContext(), SNOOZE_MS);
    }

    public static void arm(Context app, long delayMs) {
        long at = System.currentTimeMillis() + delayMs;
        Intent i = new Intent(app, ReminderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(app, 2040, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pi);
    }
}
