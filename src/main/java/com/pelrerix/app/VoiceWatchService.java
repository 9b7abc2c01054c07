package com.pelrerix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Foreground service of voice mode: keeps a KwsEngine listening, shows its state in the notification
 * and hands each spotted command to the live AssistService.
 */
public class VoiceWatchService extends Service implements HitListener {
    public static final String ACTION_RELOAD = "com.pelrerix.app.action.KWS_RELOAD";
    public static final int NOTIFY_ID = 2012;

    public static final VoiceCommand[] COMMANDS = {
            new VoiceCommand("swipe", "上滑", "翻到下一集", "上滑"),
            new VoiceCommand("pause", "停下", "暂停播放", "停下"),
            new VoiceCommand("resume", "继续", "继续播放", "继续"),
            new VoiceCommand("clear", "清屏", "隐藏画面上的按钮和字幕", "清屏"),
            new VoiceCommand("restore", "恢复", "恢复清屏前的画面", "恢复"),
            new VoiceCommand("fullscreen", "全屏", "横屏全屏观看", "全屏"),
    };

    public static volatile boolean isListening;
    public static volatile boolean isReady;
    public static volatile boolean isStandby;
    public static volatile boolean isReloading;

    public volatile KwsEngine recognizer;
    public volatile boolean reloading;
    public volatile boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFY_ID, buildNotification("声控启动中", "正在准备语音识别…"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                startEngine();
            }
        }, "kws-start").start();
    }

    // A reload before the first engine is up is left to that start, which reads the same prefs.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RELOAD.equals(intent.getAction()) && recognizer != null) {
            reloading = true;
            isReloading = true;
            publishState();
            new Thread(new ServiceLaunchTask(this, !micGranted(), 1), "kws-reload").start();
        }
        return START_STICKY;
    }

    private void startEngine() {
        KwsEngine engine = new KwsEngine(getApplicationContext());
        engine.listener = this;
        try {
            engine.init();
        } catch (Throwable e) {
            Log.w("VoiceWatch", "init fail", e);
            updateNotification("声控启动失败", String.valueOf(e.getMessage()));
            publishState();
            return;
        }
        if (destroyed) {
            engine.release();
            return;
        }
        recognizer = engine;
        isReady = true;
        if (micGranted()) {
            // Flags and notification first: a failing loop then overwrites them with its error.
            isStandby = false;
            isListening = true;
            AssistService.voiceListening = true;
            AssistService.voiceFired = false;
            AssistService.voiceFiredAt = 0L;
            updateNotification("声控监听中", "说「上滑」试试");
            engine.startListening();
        } else {
            // Standby: the main screen asks for the microphone.
            isStandby = true;
            isListening = false;
            updateNotification("声控待机中", "需要麦克风权限：请在助手页面允许录音");
            AssistService assist = AssistService.instance;
            if (assist != null) new ServiceLaunchTask(assist, true, 0).run();
        }
        publishState();
    }

    private boolean micGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    // Called on the KWS thread; the command runs on the main thread.
    public void handleKeyword(String keyword) {
        for (final VoiceCommand cmd : COMMANDS) {
            for (String k : cmd.keywords) {
                if (!k.equals(keyword)) continue;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AssistService assist = AssistService.instance;
                        if (assist != null) assist.onVoiceCommand(cmd);
                    }
                });
                return;
            }
        }
    }

    private Notification buildNotification(String title, String text) {
        return NotificationHelper.voiceBuilder(this)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    public void updateNotification(String title, String text) {
        getSystemService(NotificationManager.class).notify(NOTIFY_ID, buildNotification(title, text));
    }

    public void publishState() {
        KwsEngine.notifyState(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        KwsEngine engine = recognizer;
        recognizer = null;
        if (engine != null) {
            engine.stop();
            engine.release();
        }
        isListening = false;
        isReady = false;
        isStandby = false;
        isReloading = false;
        AssistService.voiceListening = false;
        publishState();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
