package com.pelrerix.app;

import android.content.Context;

// 在后台调用 StatReporter.sendHeartbeat，异常忽略。
public final class QuietInvokeTask implements Runnable {

    public final Context context;

    public final int count;
    public QuietInvokeTask(Context ctx, int count) { this.context = ctx; this.count = count; }

    @Override
    public void run() {
        // The count is passed through as the heartbeat's n. Exceptions are dropped but Errors
        // still propagate.
        try { StatReporter.sendHeartbeat(context, count); } catch (Exception ignored) {}
    }
}
