package com.pelrerix.app;

import android.util.Log;
import android.widget.Toast;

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

    @Override public void run() {
        AssistService svc = service;
        boolean now = svc.isMusicActive();
        Log.i("Assist", "voiceAction " + label + " button check ok=" + (now == resume));
        if (now == resume) {
            AssistService.defaultFlag = resume;
            AssistService.debugFlag = true;
            StatReporter.recordAction(svc, label);
            svc.showSwipeCounter(label);
            Toast.makeText(svc, resume ? "已继续播放" : "已暂停", Toast.LENGTH_SHORT).show();
            return;
        }
        AssistService.debugFlag = false;
        Toast.makeText(svc,
                resume ? "点了没反应，再喊一次\u300c继续\u300d" : "点了没反应，再喊一次\u300c停下\u300d",
                Toast.LENGTH_LONG).show();
    }
}
