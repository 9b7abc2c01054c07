/*
 * Runnable that runs one of two deferred actions, chosen by mode. Mode 0 treats target as an
 * AssistService, clicks by keywords under the "landscape" tag and passes the boolean result to
 * onVoiceActionResult under the label in item. Any other mode hides a SkipOverlayController.
 */
package com.pelrerix.app;

import android.view.View;

public final class AssistTask implements Runnable {
    public final int mode;
    public final Object target, item;

    public AssistTask(Object target, Object item, int mode) {
        this.mode = mode;
        this.target = target;
        this.item = item;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                AssistService svc = (AssistService) target;
                String label = (String) item;
                boolean systemProtected = svc.clickByKeywords(new String[]{"全屏观看", "横屏观看"}, "landscape");
                svc.onVoiceActionResult(label, systemProtected);
                return;
            }
            default: {
                SkipOverlayController controller = (SkipOverlayController) target;
                View hiddenView = (View) item;
                // Hides only when the controller's panel is still this exact view. A different or
                // null panel is left alone.
                if (controller.panel == hiddenView) {
                    controller.hide();
                }
                return;
            }
        }
    }
}
