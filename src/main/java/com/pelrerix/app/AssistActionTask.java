package com.pelrerix.app;

/**
 * Mode 0 looks for the "restore" control, every other mode for the "clear" control; both fall back
 * to a full-screen tap at x, y.
 */
public final class AssistActionTask implements Runnable {
    public final int mode;
    public final AssistService service;
    public final int x;
    public final int y;
    public final String label;

    public AssistActionTask(final int x, final int y, final int mode, final AssistService service, final String label) {
        this.mode = mode;
        this.service = service;
        this.x = x;
        this.y = y;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                if (!service.clickByKeywords(new String[] { "\u6062\u590d" }, "restore")) {
                    service.fullScreenFallbackTap(false, this.x, this.y);
                }
                // Reported as success even when only the fallback tap ran.
                service.onVoiceActionResult(label, true);
                break;
            }
            default: {
                boolean ok = service.clickByKeywords(new String[] { "\u6e05\u5c4f" }, "clear");
                if (!ok) {
                    service.fullScreenFallbackTap(true, this.x, this.y);
                    // The fallback tap counts as success, so ok is always true when reported.
                    ok = true;
                }
                service.onVoiceActionResult(label, ok);
                break;
            }
        }
    }
}
