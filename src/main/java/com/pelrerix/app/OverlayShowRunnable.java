package com.pelrerix.app;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public final class OverlayShowRunnable implements Runnable {
    public final String body;
    public final boolean cancelable;
    public final Context context;
    public final Runnable onDismiss;
    public final Runnable onShow;
    public final String positiveLabel;
    public final String negativeLabel;
    public final CountDownLatch latch;
    public final String title;

    public OverlayShowRunnable(Context ctx, String title, String body, String positive, String negative,
                        boolean cancelable, LaunchUpdateRunnable onDismiss, AssistDelayTask onShow, CountDownLatch latch) {
        this.context = ctx;
        this.title = title;
        this.body = body;
        this.positiveLabel = positive;
        this.negativeLabel = negative;
        this.cancelable = cancelable;
        this.onDismiss = onDismiss;
        this.onShow = onShow;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            ReminderOverlay.showOverlayNow(this.context, this.title, this.body, this.positiveLabel,
                    this.negativeLabel, this.cancelable, this.onDismiss, this.onShow);
        } catch (Throwable e) {
            try {
                Log.e("Remind", "Overlay.show body failed: " + e);
            } catch (Throwable logError) {
                this.latch.countDown();
                throw logError;
            }
        }
        this.latch.countDown();
    }
}
