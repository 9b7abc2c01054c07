package com.pelrerix.app;

/**
 * Runs after the terms are agreed: auto mode on, the assist granted and running, and the agreement
 * is reported on a thread.
 */
public final class ConfirmAction implements Runnable {
    public final MainActivity activity;

    public ConfirmAction(MainActivity act) { this.activity = act; }

    @Override public void run() {
        MainActivity act = activity;
        act.termsDialogShown = false;
        act.setVoiceMode(false, true);
        AssistService.grantAssist(act);
        AssistService.setAssistPaused(act, false);
        act.refreshAssistRow();
        new Thread(new AgreeReporter(act.getApplicationContext(), "auto",
                String.valueOf(UpdateAssistant.getVersionCode(act)))).start();
    }
}
