package com.pelrerix.app;

/**
 * Mode selects the action. 0 unpauses and grants. 2 only unpauses. 1 and any unknown mode only
 * grant.
 */
public final class AssistServiceTask implements Runnable {
    public final int mode;

    public final AssistService service;

    public AssistServiceTask(AssistService assistService, int mode) {
        this.mode = mode;
        this.service = assistService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String[] labels = AssistService.continueSwipeLabels;
                AssistService.setAssistPaused(this.service, false);
                this.service.grantAssistFromUi();
                return;
            case 1:
                String[] labels2 = AssistService.continueSwipeLabels;
                this.service.grantAssistFromUi();
                return;
            case 2:
                String[] labels3 = AssistService.continueSwipeLabels;
                AssistService.setAssistPaused(this.service, false);
                return;
            default:
                String[] labels4 = AssistService.continueSwipeLabels;
                this.service.grantAssistFromUi();
                return;
        }
    }
}
