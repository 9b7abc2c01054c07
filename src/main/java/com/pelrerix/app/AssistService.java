package com.pelrerix.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * The accessibility service: swipes past 「上滑继续」 in watched apps (auto mode), carries out voice
 * commands, keeps the floating panel and tests its own event channel.
 */
public class AssistService extends AccessibilityService {
    static final String TAG = "Assist";
    public static volatile AssistService instance;
    public static String[] continueSwipeLabels = {"上滑继续"};
    public static final Object lock = new Object();
    public static boolean selfCheckRunning;
    /** {package, page text}, newest first; writers and readers lock the deque itself. */
    public static final ArrayDeque<String[]> recentPages = new ArrayDeque<>();
    public static volatile String returnPackage = "";
    public static boolean voiceListening, voiceFired;
    public static long voiceFiredAt;
    public static boolean voicePlaying, voiceVerified;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable selfWake = this::startSelfCheck;
    public SkipOverlayController overlay;
    public volatile Set<String> watched = new HashSet<>();
    public View overlayView;
    /** Bumped by every event from this app's own package (the channel test). */
    public long lastAppBeat;
    public int gestureSeq, pendingGesture;
    public AssistDelayTask gestureTimeout;
    /** Text of the prompt last swiped; cleared once a watched window shows none. */
    public String lastPrompt;

    @Override
    protected void onServiceConnected() {
        CrashHandler.install(this);
        instance = this;
        overlay = new SkipOverlayController(this);
        new Thread(new ServiceStartTask(this, 1), "assist-remind").start();
        startSelfCheck();
        reloadApps();
        applyOverlaySettings();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (instance == this) instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        handler.removeCallbacksAndMessages(null);
        if (overlay != null) overlay.hide();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (pkg.equals(getPackageName())) {
            lastAppBeat++;
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        StringBuilder text = new StringBuilder();
        AccessibilityNodeInfo hit = find(root, continueSwipeLabels, text);
        synchronized (recentPages) {
            String[] head = recentPages.peekFirst();
            String page = text.toString().trim();
            if (head == null || !head[0].equals(pkg) || !head[1].equals(page)) {
                recentPages.addFirst(new String[]{pkg, page});
                while (recentPages.size() > 5) recentPages.removeLast();
            }
        }
        if (!watched.contains(pkg)) {
            overlay.hideIfTransient();
            return;
        }
        returnPackage = pkg;
        if (hit == null) lastPrompt = null;
        if (getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice", false)) {
            voicePanel();
            return;
        }
        if (hit == null) return;
        if (!isAssistRunning(this)) {
            if (overlay.action == null) offerAssist();
            return;
        }
        String prompt = pkg + ":" + nodeText(hit);
        if (prompt.equals(lastPrompt)) return;
        lastPrompt = prompt;
        swipeUp();
    }

    // ---- watched apps, grant, panel ----

    public void reloadApps() {
        Set<String> set = new HashSet<>(DramaAppUtils.getAllowedPackages(this));
        set.addAll(VideoAppCache.loadAppList(this));
        set.removeAll(DramaAppUtils.getBlockedPackages(this));
        set.remove(getPackageName());
        watched = set;
    }

    public static boolean isEnabled(Context ctx) {
        String list = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (list == null) return false;
        ComponentName me = new ComponentName(ctx, AssistService.class);
        for (String s : list.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    public static boolean isAssistRunning(Context ctx) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("svc", Context.MODE_PRIVATE);
        return sp.getBoolean("granted", false) && !sp.getBoolean("paused", false);
    }

    public static void setAssistPaused(Context ctx, boolean paused) {
        ctx.getSharedPreferences("svc", Context.MODE_PRIVATE).edit().putBoolean("paused", paused).apply();
        AssistService s = instance;
        if (s != null) s.applyOverlaySettings();
    }

    public void grantAssistFromUi() {
        grantAssist(this);
        applyOverlaySettings();
    }

    /** The grant the panel's tap gives, also given by the main screen's agree and 继续. */
    public static void grantAssist(Context ctx) {
        ctx.getSharedPreferences("svc", Context.MODE_PRIVATE).edit().putBoolean("granted", true).apply();
    }

    /** The panel offers the grant (mode 0) or the unpause (mode 2); tapping it runs AssistServiceTask. */
    void offerAssist() {
        boolean granted = getSharedPreferences("svc", Context.MODE_PRIVATE).getBoolean("granted", false);
        overlay.showWithGuard("声控助手", granted ? "已暂停，点此继续" : "点此开启自动上滑",
                panelOn() ? 0 : 5000, true, new AssistServiceTask(this, granted ? 2 : 0));
    }

    boolean panelOn() {
        return getSharedPreferences("overlay", Context.MODE_PRIVATE).getBoolean("panel", true);
    }

    public void applyOverlaySettings() {
        if (overlay == null) return;
        if (!panelOn()) {
            overlay.hide();
        } else if (!getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice", false) && !isAssistRunning(this)) {
            offerAssist();
        } else {
            showTotal("");
        }
    }

    /** The panel switch on keeps the count shown; off shows it for 5 s. */
    void showTotal(String badge) {
        int total = getSharedPreferences("stat", Context.MODE_PRIVATE).getInt("swipe_ok_total", 0);
        overlay.showCount(badge, total, panelOn() ? 0 : 5000);
    }

    public void showSwipeCounter(String label) {
        showTotal(label);
        overlay.pulseColor();
    }

    // ---- gestures ----

    public void swipeUp() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Path p = new Path();
        p.moveTo(dm.widthPixels / 2f, dm.heightPixels * 0.75f);
        p.lineTo(dm.widthPixels / 2f, dm.heightPixels * 0.25f);
        final int id = ++gestureSeq;
        pendingGesture = id;
        handler.removeCallbacks(gestureTimeout);
        gestureTimeout = new AssistDelayTask(this, id, 0);
        handler.postDelayed(gestureTimeout, 3000);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 300)).build(),
                new GestureResultCallback() {
                    @Override public void onCompleted(GestureDescription d) { onGestureResult(true, id); }
                    @Override public void onCancelled(GestureDescription d) { onGestureResult(false, id); }
                }, null);
    }

    /** Only the pending gesture counts: a late answer after the time-out is ignored. */
    public void onGestureResult(boolean ok, int gestureId) {
        if (gestureId != pendingGesture) return;
        pendingGesture = 0;
        handler.removeCallbacks(gestureTimeout);
        Log.i(TAG, "swipe #" + gestureId + " ok=" + ok);
        if (!ok) return;
        StatReporter.recordAction(this, "上滑");
        showSwipeCounter("上滑");
    }

    void tap(int x, int y) {
        Path p = new Path();
        p.moveTo(x, y);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 50)).build(), null, null);
    }

    static String nodeText(AccessibilityNodeInfo n) {
        CharSequence t = n.getText(), d = n.getContentDescription();
        return ((t != null ? t : "") + " " + (d != null ? d : "")).trim();
    }

    /**
     * First node (breadth first) whose text or description holds one of keys; with sb the walk
     * goes on to the end and collects the window's text.
     */
    static AccessibilityNodeInfo find(AccessibilityNodeInfo root, String[] keys, StringBuilder sb) {
        AccessibilityNodeInfo hit = null;
        ArrayDeque<AccessibilityNodeInfo> q = new ArrayDeque<>();
        q.add(root);
        while (!q.isEmpty() && (hit == null || sb != null)) {
            AccessibilityNodeInfo n = q.poll();
            String s = nodeText(n);
            if (sb != null && !s.isEmpty() && sb.length() < 300) sb.append(s).append(' ');
            for (String k : keys) if (hit == null && s.contains(k)) hit = n;
            for (int i = 0; i < n.getChildCount(); i++) {
                AccessibilityNodeInfo c = n.getChild(i);
                if (c != null) q.add(c);
            }
        }
        return hit;
    }

    // ---- voice ----

    /** Voice mode in a watched app: a hint once per listening start, or a note that nothing listens. */
    void voicePanel() {
        if (!voiceListening) {
            overlay.showOnce("声控助手", "声控没在听：回助手页看看麦克风");
        } else if (!voiceFired) {
            voiceFired = true;
            voiceFiredAt = System.currentTimeMillis();
            overlay.showHint("说「上滑」「停下」「继续」试试", true);
        }
    }

    public void onVoiceCommand(VoiceCommand cmd) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int x = dm.widthPixels / 2, y = dm.heightPixels / 2;
        switch (cmd.name) {
            case "swipe":
                swipeUp();
                break;
            case "pause":
            case "resume": {
                boolean resume = cmd.name.equals("resume");
                // In landscape the tap is probed by LandingProbeTask.
                if (dm.widthPixels > dm.heightPixels) landscapeTapVoice(cmd.label, resume, y, x, 0);
                else voiceTapCenter(cmd.label, resume, 0, 1, 0);
                break;
            }
            case "clear":
                new AssistActionTask(x, y, 1, this, cmd.label).run();
                break;
            case "restore":
                new AssistActionTask(x, y, 0, this, cmd.label).run();
                break;
            case "fullscreen":
                new AssistTask(this, cmd.label, 0).run();
                break;
        }
    }

    public boolean clickByKeywords(String[] keywords, String tag) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo n = root == null ? null : find(root, keywords, null);
        while (n != null && !n.isClickable()) n = n.getParent();
        boolean ok = n != null && n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        Log.i(TAG, "voiceAction click " + tag + " ok=" + ok);
        return ok;
    }

    public void onVoiceActionResult(String label, boolean ok) {
        Log.i(TAG, "voiceAction " + label + " ok=" + ok);
        if (!ok) return;
        StatReporter.recordAction(this, label);
        showSwipeCounter(label);
    }

    public void fullScreenFallbackTap(boolean clearMode, int x, int y) {
        Log.i(TAG, "voiceAction fallback tap clear=" + clearMode);
        tap(x, y);
    }

    /** Taps the centre, then VoiceActionTask2 checks the audio. */
    public void voiceTapCenter(String label, boolean resume, int index, int total, int retry) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        boolean before = isMusicActive();
        tap(dm.widthPixels / 2, dm.heightPixels / 2);
        handler.postDelayed(new VoiceActionTask2(this, resume, label, retry, before, index, total), 800);
    }

    public void landscapeTapVoice(String action, boolean wantPlaying, int y, int x, int attempt) {
        tap(x, y);
        handler.postDelayed(new LandingProbeTask(this, action, x, y, attempt, wantPlaying, y, x), 800);
    }

    /** The player's own button: 播放 to resume, 暂停 to pause. */
    public boolean clickPlayState(boolean play) {
        return clickByKeywords(new String[]{play ? "播放" : "暂停"}, "playstate");
    }

    public boolean isMusicActive() {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).isMusicActive();
    }

    public static String getReturnPackage() {
        return returnPackage;
    }

    // ---- channel self-check ----

    void startSelfCheck() {
        synchronized (lock) {
            if (selfCheckRunning) return;
            selfCheckRunning = true;
        }
        new Thread(new ServiceStartTask(this, 0), "assist-selfcheck").start();
    }

    /** Adds a 1 px test overlay; OverlayHealCheck later looks whether an own event arrived. */
    public static void openSelfCheck(Context ctx) {
        final AssistService s = (AssistService) ctx;
        s.handler.post(new Runnable() {
            @Override public void run() {
                try {
                    WindowManager wm = (WindowManager) s.getSystemService(WINDOW_SERVICE);
                    View v = new View(s);
                    long beat = s.lastAppBeat;
                    wm.addView(v, new WindowManager.LayoutParams(1, 1,
                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT));
                    s.overlayView = v;
                    s.handler.postDelayed(new OverlayHealCheck(s, beat), 3000);
                } catch (Throwable t) {
                    logTrace(s, "chantest add fail " + t);
                }
            }
        });
    }

    public void scheduleSelfWake(long delayMs) {
        handler.removeCallbacks(selfWake);
        handler.postDelayed(selfWake, delayMs);
    }

    public static void logTrace(Context ctx, String msg) {
        MicLogger.log(ctx, TAG, msg);
    }
}
