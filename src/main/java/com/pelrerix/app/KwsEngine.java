package com.pelrerix.app;

import android.content.Context;
import android.os.Handler;

import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig;

import java.lang.ref.WeakReference;

/**
 * The keyword spotter VoiceWatchService owns. KwsTask does its jobs: mode 0 the microphone loop,
 * mode 1 the release, mode 2 the stop.
 */
public final class KwsEngine {
    public final Context appContext;
    public KeywordSpotter spotter;
    public String lastKeywords;
    public volatile boolean running;
    public HitListener listener;

    public KwsEngine(Context ctx) {
        this.appContext = ctx;
    }

    // kws_sens 0 低 / 1 中 / 2 高: a higher sensitivity lowers the keywords threshold.
    public void init() {
        int sens = appContext.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt("kws_sens", 1);
        StringBuilder sb = new StringBuilder();
        for (VoiceCommand c : VoiceWatchService.COMMANDS) {
            for (String k : c.keywords) {
                if (sb.length() > 0) sb.append('/');
                sb.append(k);
            }
        }
        lastKeywords = sb.toString();
        spotter = new KeywordSpotter(KeywordSpotterConfig.builder()
                .setKeywordsThreshold(0.35f - 0.1f * sens).build());
    }

    public void startListening() {
        running = true;
        new Thread(new KwsTask(this, 0), "kws-loop").start();
    }

    public void stop() {
        new KwsTask(this, 2).run();
    }

    public void release() {
        new KwsTask(this, 1).run();
    }

    // Only clears the flag: the loop ends after its current read.
    public void stopListening() {
        running = false;
    }

    public void releaseEngine() {
        spotter.release();
    }

    public void onEngineError(String msg) {
        stop();
        VoiceWatchService.isListening = false;
        AssistService.voiceListening = false;
        if (listener != null) ((VoiceWatchService) listener).updateNotification("声控已停止", msg);
        notifyState(appContext);
    }

    // The main screen shows the VoiceWatchService flags; this refreshes it on the main thread.
    public static void notifyState(Context ctx) {
        new Handler(ctx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WeakReference ref = MainActivity.activityRef;
                Object act = ref == null ? null : ref.get();
                if (act != null) ((MainActivity) act).refreshVoiceSummary();
            }
        });
    }
}
