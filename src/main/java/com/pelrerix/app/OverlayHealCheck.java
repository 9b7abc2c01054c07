package com.pelrerix.app;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Delayed half of the channel test. A lastAppBeat that differs from beatBefore means the service
 * received its own event.
 */
public final class OverlayHealCheck implements Runnable {
    /** 通道检测：先移除测试浮层，再看加浮层后是否收到过自身事件。 */
    public final AssistService service;
    public final long          beatBefore;

    public OverlayHealCheck(AssistService service, long beatBefore) {
        this.service = service;
        this.beatBefore = beatBefore;
    }

    @Override
    public void run() {
        // The test overlay is removed first, whatever the outcome.
        try {
            WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            View v = service.overlayView;
            if (v != null) wm.removeView(v);
        } catch (Throwable ignore) {}

        // An event arrived, so the channel works. Test again in 180000 ms (3 min).
        if (service.lastAppBeat != beatBefore) {
            service.scheduleSelfWake(180000L);
            return;
        }

        Log.e("Assist", "chan-test FAIL: overlay added but no self event -> channel dead");
        AssistService.logTrace(service, "chantest_fail canHeal=" + DramaAppUtils.shouldHeal(service));
        StatReporter.sendEventAsync(0, service, "svc", "com.pelrerix.app");
        // 未收到自身事件：能自愈就立即自愈，否则稍后再测
        if (DramaAppUtils.shouldHeal(service)) {
            AssistService.logTrace(service, "chantest healNow");
            DramaAppUtils.healNow(service);
        } else {
            service.scheduleSelfWake(180000L);
        }
    }
}
