/*
 * Runs one of two background jobs chosen by kind. The self-check job always clears
 * AssistService.selfCheckRunning under AssistService.lock when it ends. The other job schedules
 * reminder alarms with the application context and ignores any Throwable.
 */
package com.pelrerix.app;

import android.content.Context;

// kind 0：执行自检 AssistService.openSelfCheck，结束后（含异常）在锁内清除自检运行标记。
// 其他：安排提醒闹钟，异常忽略。
public final class ServiceStartTask implements Runnable {

    public final int kind;

    public final Context context;
    public ServiceStartTask(Context c, int kind) { this.kind = kind; this.context = c; }

    @Override public void run() {
        switch (kind) {
            case 0: { final Context ctx = this.context;
                    try {
                        AssistService.openSelfCheck(ctx);
                    } finally {
                        synchronized (AssistService.lock) { AssistService.selfCheckRunning = false; }
                    } return; }
            default: { Context ctx = this.context;
                    try { ReminderScheduler.scheduleAlarms(ctx.getApplicationContext()); } catch (Throwable t) {} return; }
        }
    }
}
