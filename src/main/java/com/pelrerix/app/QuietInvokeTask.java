package com.pelrerix.app;

import android.content.Context;

// 在后台调用 StatReporter.sendHeartbeat，异常忽略。
public final class QuietInvokeTask implements Runnable {

    public final Context context;

    public final int token;
    public QuietInvokeTask(Context ctx, int c) { this.context = ctx; this.token = c; }

    @Override
    public void run() {
        // The token is passed through as the heartbeat argument. Exceptions are dropped but Errors
        // still propagate.
        try { StatReporter.sendHeartbeat(context, token); } catch (Exception ignored) {}
    }
}
