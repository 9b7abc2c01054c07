package com.pelrerix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 开机与定时闹钟：在后台线程跑 UpdateWorker（唤醒 ping、检查更新、公告、再定下一次闹钟）。
public class UpdateCheckReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.pelrerix.app.UPDATE_CHECK";

    @Override public void onReceive(Context ctx, Intent intent) {
        PendingResult pending = goAsync();
        new Thread(new UpdateWorker(this, ctx, intent.getAction(), pending)).start();
    }

    public static void scheduleCheck(Context ctx, long delayMs) {
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, UpdateCheckReceiver.class).setAction(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(app, 2020, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }
}
