package com.pelrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    static final int SWIPE = 0, PAUSE = 1, RESUME = 2, CLEAR = 3, RESTORE = 4, FULLSCREEN = 5;
    Application app;
    AssistService assist;
    ServiceController<VoiceWatchService> voice;
    final Mic mic = new Mic();

    /** The microphone: silence, or for 0.4 s the tone the keyword-spotter stand-in hears as COMMANDS[cmd]. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        final AtomicInteger left = new AtomicInteger();
        volatile double hz, noise;
        int t;

        /** noise: amplitude of a 3700 Hz tone mixed in (the command tone has 0.3). */
        void say(int cmd, double noise) {
            hz = (cmd + 1) * 500;
            this.noise = noise;
            left.set(6400);
        }

        @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
            try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
            for (int i = 0; i < n; i++, t++) {
                double v = left.getAndDecrement() > 0 ? 0.3 * Math.sin(2 * Math.PI * hz * t / 16000)
                        + noise * Math.sin(2 * Math.PI * 3700 * t / 16000) : 0;
                b[off + i] = (short) (v * 32767);
            }
            return n;
        }
    }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VideoAppCache.cachedApps = new ArrayList<>();
        AssistService.returnPackage = "";
        AssistService.voiceVerified = false;
    }

    @After public void tearDown() throws Exception {
        if (voice != null) voice.destroy();
        AssistService.instance = null;
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            if (th.getName().startsWith("kws-")) th.join(2000);
        }
        ShadowAudioRecord.clearSource();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void await(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(c.getAsBoolean());
    }

    /** Android's part: the accessibility service connects, its self-check posts its overlay. */
    void startAssist(AccessibilityNodeInfo window) throws Exception {
        assist = Robolectric.setupService(AssistService.class);
        assist.onServiceConnected();
        sh().setRootInActiveWindow(window);
        await(() -> !AssistService.selfCheckRunning);
    }

    /** Voice mode on: MainActivity starts the service; with the mic it listens. */
    void startVoice(boolean micGranted) throws Exception {
        if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(mic);
        voice = Robolectric.buildService(VoiceWatchService.class).create().startCommand(0, 1);
        await(() -> VoiceWatchService.isListening || VoiceWatchService.isStandby);
    }

    ShadowAccessibilityService sh() { return (ShadowAccessibilityService) Shadow.extract(assist); }

    int gestures() { return sh().getGesturesDispatched().size(); }

    String count() { return assist.overlay.countView.getText().toString(); }

    void music(boolean on) { shadowOf(assist.getSystemService(AudioManager.class)).setIsMusicActive(on); }

    String note() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(VoiceWatchService.NOTIFY_ID);
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A video page whose clickable controls show these texts. */
    static AccessibilityNodeInfo page(String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String t : texts) {
            AccessibilityNodeInfo c = AccessibilityNodeInfo.obtain();
            c.setText(t);
            c.setClickable(true);
            shadowOf(root).addChild(c);
        }
        return root;
    }

    static boolean clicked(AccessibilityNodeInfo root, int child) {
        return shadowOf(root.getChild(child)).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Test public void swipeCommandSwipesAndCounts() throws Exception {
        startAssist(page("第1集"));
        startVoice(true);
        assertTrue(VoiceWatchService.isListening);
        assertEquals("声控监听中|说「上滑」试试", note());
        mic.say(SWIPE, 0);
        await(() -> gestures() == 1);
        ShadowAccessibilityService.GestureDispatch g = sh().getGesturesDispatched().get(0);
        g.callback().onCompleted(g.description());
        assertEquals("1 次", count());
    }

    @Test public void pauseCommandTapsAndChecksTheAudio() throws Exception {
        startAssist(page("第1集"));
        music(true);
        startVoice(true);
        mic.say(PAUSE, 0);
        await(() -> gestures() == 1);
        music(false);
        idleFor(800);
        assertEquals("已暂停", ShadowToast.getTextOfLatestToast());
        assertTrue(AssistService.voiceVerified);
        assertFalse(AssistService.voicePlaying);
        assertEquals("1 次", count());
    }

    /** The centre tap changed nothing: the player's own 播放 button, checked 1200 ms later. */
    @Test public void resumeCommandFallsBackToThePlayButton() throws Exception {
        AccessibilityNodeInfo page = page("暂停", "播放");
        startAssist(page);
        startVoice(true);
        mic.say(RESUME, 0);
        await(() -> gestures() == 1);
        idleFor(800);
        assertTrue(clicked(page, 1));
        assertFalse(clicked(page, 0));
        music(true);
        idleFor(1200);
        assertEquals("已继续播放", ShadowToast.getTextOfLatestToast());
        assertTrue(AssistService.voicePlaying);
    }

    @Test public void clearCommandClicksTheClearButton() throws Exception {
        AccessibilityNodeInfo page = page("第1集", "清屏");
        startAssist(page);
        startVoice(true);
        mic.say(CLEAR, 0);
        await(() -> clicked(page, 1));
        assertEquals(0, gestures());
        assertEquals("1 次", count());
    }

    @Test public void restoreCommandWithoutButtonTapsTheScreen() throws Exception {
        startAssist(page("第1集"));
        startVoice(true);
        mic.say(RESTORE, 0);
        await(() -> gestures() == 1);
        assertEquals("1 次", count());
    }

    @Test public void fullscreenCommandClicksFullscreenButton() throws Exception {
        AccessibilityNodeInfo page = page("第1集", "全屏观看");
        startAssist(page);
        startVoice(true);
        mic.say(FULLSCREEN, 0);
        await(() -> clicked(page, 1));
        assertEquals("1 次", count());
    }

    @Config(qualifiers = "land")
    @Test public void pauseInLandscapeIsProbedByLandingProbeTask() throws Exception {
        startAssist(page("第1集"));
        music(true);
        startVoice(true);
        mic.say(PAUSE, 0);
        await(() -> gestures() == 1);
        idleFor(800);
        // still playing: the probe taps again
        assertEquals(2, gestures());
        music(false);
        idleFor(800);
        assertEquals("已暂停", ShadowToast.getTextOfLatestToast());
        assertTrue(AssistService.voiceVerified);
    }

    @Test public void actionCheckRetriesThenGivesUp() throws Exception {
        startAssist(page("第1集"));
        music(true);
        // 停下 whose tap started the video (silent before, playing now): tap again as retry 1
        new VoiceActionTask2(assist, false, "停下", 0, false, 0, 1).run();
        assertEquals(1, gestures());
        // that retry changed nothing and there is no 暂停 button: counted without proof
        AssistService.voiceVerified = true;
        idleFor(800);
        assertEquals(1, gestures());
        assertEquals("已暂停", ShadowToast.getTextOfLatestToast());
        assertFalse(AssistService.voiceVerified);
        assertEquals("1 次", count());
        // after retry 2 it asks for the command again
        AssistService.voiceVerified = true;
        new VoiceActionTask2(assist, false, "停下", 2, false, 0, 1).run();
        assertEquals(1, gestures());
        assertEquals("点了没反应，再喊一次「停下」", ShadowToast.getTextOfLatestToast());
        assertFalse(AssistService.voiceVerified);
    }

    @Test public void sensitivityReloadRebuildsTheSpotter() throws Exception {
        startAssist(page("第1集"));
        startVoice(true);
        KwsEngine old = voice.get().recognizer;
        // 上滑 holding 40% of the energy: too little at 中 (the default)
        mic.say(SWIPE, 0.37);
        await(() -> mic.left.get() < 0);
        Thread.sleep(50);
        idle();
        assertEquals(0, gestures());
        app.getSharedPreferences("ui", 0).edit().putInt("kws_sens", 2).commit();
        voice.withIntent(new Intent(app, VoiceWatchService.class).setAction(VoiceWatchService.ACTION_RELOAD))
                .startCommand(0, 2);
        await(() -> !VoiceWatchService.isReloading);
        assertNotSame(old, voice.get().recognizer);
        assertFalse(old.running);
        assertTrue(VoiceWatchService.isListening);
        mic.say(SWIPE, 0.37);
        await(() -> gestures() == 1);
    }

    @Test public void withoutMicPermissionItWaitsAndAsksTheMainScreen() throws Exception {
        startAssist(page("第1集"));
        AssistService.returnPackage = "com.drama.a";
        startVoice(false);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(VoiceWatchService.isStandby);
        assertFalse(VoiceWatchService.isListening);
        assertTrue(note().startsWith("声控待机中|"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ask_mic", false));
        assertEquals("com.drama.a", started.getStringExtra("return_pkg"));
    }

    @Test public void micWithoutDataStopsWithTheReason() throws Exception {
        app.getSharedPreferences("ui", 0).edit().putBoolean("voice", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) { return 0; }
        });
        voice = Robolectric.buildService(VoiceWatchService.class).create().startCommand(0, 1);
        await(() -> note().startsWith("声控已停止|麦克风没有数据"));
        assertFalse(VoiceWatchService.isListening);
        assertFalse(voice.get().recognizer.running);
        await(() -> main.voiceSummaryText.getText().toString().startsWith("声控：已停止（见通知）"));
    }
}
