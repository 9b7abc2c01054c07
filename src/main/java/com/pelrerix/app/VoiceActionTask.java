package com.pelrerix.app;

/**
 * The re-check 1200 ms after clicking the player's own play/pause button: verified counts as in
 * VoiceActionTask2, else it gives up.
 */
public final class VoiceActionTask implements Runnable {
    public final AssistService service;
    public final boolean resume;
    public final String label;
    public final boolean flag;
    public final int index;
    public final int total;

    public VoiceActionTask(AssistService s, boolean resume, String label, boolean flag, int index, int total) {
        this.service = s;
        this.resume = resume;
        this.label = label;
        this.flag = flag;
        this.index = index;
        this.total = total;
    }

    /**
     * VoiceActionTask2 with its last retry spent and the state before taken as the opposite of
     * now: it counts a verified action, else it gives up with its toast, and never taps again.
     */
    @Override public void run() {
        new VoiceActionTask2(service, resume, label, 2, !service.isMusicActive(), index, total).run();
    }
}
