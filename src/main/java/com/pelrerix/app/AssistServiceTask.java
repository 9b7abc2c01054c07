/*
 * Runnable that sends one fixed action to an AssistService, chosen by the mode given at
 * construction: unpausing the assist, calling grantAssistFromUi, or both.
 */
package com.pelrerix.app;

public final class AssistServiceTask implements Runnable {
    public final int mode;

    public final AssistService service;

    public AssistServiceTask(AssistService assistService, int mode) {
        this.mode = mode;
        this.service = assistService;
    }

    @Override
    public final void run() {
        // Mode 0 unpauses before calling grantAssistFromUi, and any mode other than 0, 1 or 2
        // behaves like mode 1.
        switch (this.mode) {
            case 0:
                AssistService.setAssistPaused(this.service, false);
                this.service.grantAssistFromUi();
                return;
            case 1:
                this.service.grantAssistFromUi();
                return;
            case 2:
                AssistService.setAssistPaused(this.service, false);
                return;
            default:
                this.service.grantAssistFromUi();
                return;
        }
    }
}
