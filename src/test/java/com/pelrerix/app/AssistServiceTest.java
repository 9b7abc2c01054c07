package com.pelrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssistServiceTest {
    static final String DRAMA = "com.drama.a", VIDEO = "com.video.v", BLOCKED = "com.blocked.b";
    Application app;
    AssistService svc;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VideoAppCache.cachedApps = null;
        VideoAppCache.lastScanMillis = 0;
        synchronized (AssistService.recentPages) { AssistService.recentPages.clear(); }
        AssistService.returnPackage = "";
        // the stored scan result is fresh, so no scan starts
        app.getSharedPreferences("vapps", 0).edit().putString("list", VIDEO)
                .putLong("ts", System.currentTimeMillis()).putInt("ver", 2).commit();
        app.getSharedPreferences("dapps", 0).edit().putString("on", DRAMA + "," + BLOCKED)
                .putString("off", BLOCKED).commit();
    }

    void grant() { app.getSharedPreferences("svc", 0).edit().putBoolean("granted", true).commit(); }

    /** Android's part: create and connect the service, let the self-check thread post its overlay. */
    AssistService start() throws Exception {
        svc = Robolectric.setupService(AssistService.class);
        svc.onServiceConnected();
        awaitSelfCheck();
        return svc;
    }

    void awaitSelfCheck() throws Exception {
        for (int i = 0; i < 400 && AssistService.selfCheckRunning; i++) Thread.sleep(5);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    ShadowAccessibilityService sh() { return (ShadowAccessibilityService) Shadow.extract(svc); }

    List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(svc.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** A window whose text sits `depth` levels down, next to a sibling with other text. */
    static AccessibilityNodeInfo window(String text, int depth) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setContentDescription(text);
        for (int i = 0; i < depth; i++) {
            AccessibilityNodeInfo parent = AccessibilityNodeInfo.obtain(), other = AccessibilityNodeInfo.obtain();
            other.setText("第" + i + "集");
            shadowOf(parent).addChild(other);
            shadowOf(parent).addChild(n);
            n = parent;
        }
        return n;
    }

    void event(String pkg, AccessibilityNodeInfo root) {
        sh().setRootInActiveWindow(root);
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName(pkg);
        svc.onAccessibilityEvent(e);
    }

    int gestures() { return sh().getGesturesDispatched().size(); }

    void completeLast() {
        List<ShadowAccessibilityService.GestureDispatch> g = sh().getGesturesDispatched();
        ShadowAccessibilityService.GestureDispatch d = g.get(g.size() - 1);
        d.callback().onCompleted(d.description());
        idle();
    }

    String count() { return svc.overlay.countView.getText().toString(); }

    @Test public void autoSwipeIsCountedAndShown() throws Exception {
        grant();
        start();
        event(DRAMA, window("上滑继续观看", 1));
        assertEquals(1, gestures());
        completeLast();
        assertEquals("1 次", count());
        assertTrue(views().contains(svc.overlay.panel));
    }

    @Test public void panelOffersGrantAndPauseToggles() throws Exception {
        start();
        assertFalse(AssistService.isAssistRunning(svc));
        assertTrue(svc.overlay.action instanceof AssistServiceTask);
        event(DRAMA, window("上滑继续", 1));
        assertEquals(0, gestures());
        svc.overlay.panel.performClick();
        assertTrue(AssistService.isAssistRunning(svc));
        assertNull(svc.overlay.action);
        // the main screen's 暂停 pauses, the panel then offers to continue
        Robolectric.buildActivity(MainActivity.class).create().get().pauseButton.performClick();
        assertFalse(AssistService.isAssistRunning(svc));
        assertEquals(2, ((AssistServiceTask) svc.overlay.action).mode);
        event(DRAMA, window("上滑继续", 1));
        assertEquals(0, gestures());
        svc.overlay.panel.performClick();
        event(DRAMA, window("上滑继续", 1));
        assertEquals(1, gestures());
    }

    @Test public void panelFollowsSettings() throws Exception {
        grant();
        app.getSharedPreferences("overlay", 0).edit().putInt("pos", 2).commit();
        start();
        View panel = svc.overlay.panel;
        assertEquals(Gravity.TOP | Gravity.START, ((WindowManager.LayoutParams) panel.getLayoutParams()).gravity);
        float phase = svc.overlay.borderDrawable.phase;
        idleFor(200);
        assertNotEquals(phase, svc.overlay.borderDrawable.phase, 0f);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).create().get();
        act.posChips[2].performClick();
        assertEquals(Gravity.TOP | Gravity.END, ((WindowManager.LayoutParams) panel.getLayoutParams()).gravity);
        act.overlayPanelSwitch.setChecked(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(views().contains(panel));
        // with the panel off a count shows briefly
        event(DRAMA, window("上滑继续", 1));
        completeLast();
        assertTrue(views().contains(svc.overlay.panel));
        idleFor(5000);
        assertNull(svc.overlay.panel);
    }

    @Test public void panelTapOpensMainScreenWithReturnPackage() throws Exception {
        grant();
        start();
        event(DRAMA, window("第1集", 2));
        assertEquals(DRAMA, AssistService.getReturnPackage());
        synchronized (AssistService.recentPages) {
            String[] page = AssistService.recentPages.peekFirst();
            assertEquals(DRAMA, page[0]);
            assertTrue(page[1].contains("第1集"));
        }
        svc.overlay.panel.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DRAMA, started.getStringExtra("return_pkg"));
    }

    @Test public void selfCheckSeesOwnEventAndChecksAgain() throws Exception {
        start();
        View test = svc.overlayView;
        assertTrue(views().contains(test));
        event(app.getPackageName(), null);
        idleFor(3000);
        assertFalse(views().contains(test));
        assertEquals(0, app.getSharedPreferences("svc", 0).getLong("heal_at", 0));
        idleFor(180000);
        awaitSelfCheck();
        assertNotEquals(test, svc.overlayView);
        assertTrue(views().contains(svc.overlayView));
    }

    @Test public void deadChannelHealsOrWaits() throws Exception {
        start();
        idleFor(3000);
        long healed = app.getSharedPreferences("svc", 0).getLong("heal_at", 0);
        assertTrue(healed > 0);
        // healed a moment ago: no second heal, another check later
        View second = svc.overlayView;
        svc.scheduleSelfWake(10);
        idleFor(10);
        awaitSelfCheck();
        assertNotEquals(second, svc.overlayView);
        idleFor(3000);
        assertEquals(healed, app.getSharedPreferences("svc", 0).getLong("heal_at", 0));
    }

    @Test public void watchedAppsComeFromListsAndScan() throws Exception {
        grant();
        app.getSharedPreferences("vapps", 0).edit().clear().commit();
        PackageInfo pi = new PackageInfo();
        pi.packageName = VIDEO;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = VIDEO;
        pi.applicationInfo.category = ApplicationInfo.CATEGORY_VIDEO;
        shadowOf(app.getPackageManager()).installPackage(pi);
        start();
        for (int i = 0; i < 400 && VideoAppCache.scanning; i++) Thread.sleep(5);
        for (String pkg : new String[]{BLOCKED, app.getPackageName(), "com.other.o"}) {
            event(pkg, window("上滑继续", 1));
        }
        assertEquals(0, gestures());
        event(VIDEO, window("上滑继续", 1));
        assertEquals(1, gestures());
    }

    @Test public void labelDeepInTree() throws Exception {
        grant();
        start();
        event(DRAMA, window("下一集", 6));
        assertEquals(0, gestures());
        event(DRAMA, window("上滑继续看下一集", 6));
        assertEquals(1, gestures());
    }

    @Test public void unansweredGestureTimesOut() throws Exception {
        grant();
        start();
        event(DRAMA, window("上滑继续", 1));
        idleFor(3000);
        completeLast();
        assertEquals("0 次", count());
        assertEquals(0, app.getSharedPreferences("stat", 0).getInt("swipe_ok_total", 0));
    }

    @Test public void samePromptIsSwipedOnce() throws Exception {
        grant();
        start();
        event(DRAMA, window("上滑继续", 1));
        completeLast();
        event(DRAMA, window("上滑继续", 1));
        assertEquals(1, gestures());
        // the prompt went away and came back: a new one
        event(DRAMA, window("第2集", 1));
        event(DRAMA, window("上滑继续", 1));
        assertEquals(2, gestures());
    }

    @Test public void voiceModeHintsOnceOrSaysNothingListens() throws Exception {
        app.getSharedPreferences("ui", 0).edit().putBoolean("voice", true).commit();
        grant();
        start();
        AssistService.voiceListening = false;
        event(DRAMA, window("上滑继续", 1));
        assertEquals(0, gestures());
        assertEquals("声控没在听：回助手页看看麦克风", svc.overlay.messageView.getText().toString());
        AssistService.voiceListening = true;
        AssistService.voiceFired = false;
        event(DRAMA, window("第1集", 1));
        assertEquals(SkipOverlayController.STATE_HINT, svc.overlay.state);
        assertTrue(AssistService.voiceFired);
        // another app in front: the hint goes
        event("com.other.app", window("桌面", 1));
        assertNull(svc.overlay.panel);
    }
}
