package com.pelrerix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityInteractionClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

// The main screen as the launcher starts it, one test per job, then the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Context ctx;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        NoticeManager.ready = true;   // no notice fetch on resume
        AssistService.instance = null;
    }

    @After public void tearDown() {
        AssistService.instance = null;
        NoticeManager.ready = false;   // as a finished fetch leaves it, which UpdateTest waits for
    }

    MainActivity launch() { return launch(new Intent(ctx, MainActivity.class)); }

    MainActivity launch(Intent it) { return Robolectric.buildActivity(MainActivity.class, it).setup().get(); }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) { Thread.sleep(20); idle(0); }
        assertTrue(ok.getAsBoolean());
    }

    SharedPreferences prefs(String name) { return ctx.getSharedPreferences(name, 0); }

    void enable() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.pelrerix.app/.AssistService");
    }

    AssistService connect() {
        enable();
        AssistService s = Robolectric.setupService(AssistService.class);
        s.onServiceConnected();
        idle(0);
        return s;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }

    static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(0); }

    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static String text(Activity a, int id) { return String.valueOf(((TextView) a.findViewById(id)).getText()); }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(0); }

    void installApp(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    // ---- (a) the launcher start

    @Test public void launcherStartShowsTheControls() {
        MainActivity a = launch();
        assertTrue(a.findViewById(R.id.serviceSwitch) instanceof PillSwitch);
        for (int id : new int[] {R.id.serviceSwitch, R.id.rbAuto, R.id.rbVoice, R.id.panelSwitch, R.id.versionText})
            assertTrue(a.findViewById(id).isShown());
        assertTrue(text(a, R.id.rbAuto).startsWith("自动翻页"));
        assertEquals("声控", text(a, R.id.rbVoice));
        assertEquals("当前版本 1.0", text(a, R.id.versionText));
        assertTrue(((android.widget.CompoundButton) a.findViewById(R.id.panelSwitch)).isChecked());
    }

    // ---- (b) one test per job

    @Test public void serviceSwitchWhenOffOpensTheGuideWhoseButtonsWork() {
        MainActivity a = launch();
        click(a, R.id.serviceSwitch);
        Intent guide = started(a);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        byText(g.getWindow().getDecorView(), "返 回").performClick();
        assertTrue(g.isFinishing());
        g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        byText(g.getWindow().getDecorView(), "立即开启 →").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(g).getAction());
    }

    @Test public void serviceSwitchOffAsksThenTheLiveServiceDisablesItself() throws Exception {
        AssistService s = connect();
        MainActivity a = launch();
        PillSwitch sw = a.findViewById(R.id.serviceSwitch);
        int[] disabled = {0};
        Field id = AccessibilityService.class.getDeclaredField("mConnectionId");
        id.setAccessible(true);
        id.setInt(s, 77);
        AccessibilityInteractionClient.addConnection(77, (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (p, m, args) -> { if (m.getName().equals("disableSelf")) disabled[0]++; return null; }), false);
        try {
            sw.performClick();
            idle(0);
            // rule: the switch snaps back on without firing its own handler (no second reaction)
            assertTrue(sw.isChecked());
            assertNull(ShadowToast.getLatestToast());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            AlertDialog d = dialog();
            assertEquals("确定要关闭吗？", title(d));
            assertEquals(0, disabled[0]);
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals(1, disabled[0]);
        } finally {
            AccessibilityInteractionClient.removeConnection(77);
        }
    }

    @Test public void onDeadWarnsAndRepairPollsUntilOnOk() {
        enable();
        MainActivity a = launch();
        assertTrue(((PillSwitch) a.findViewById(R.id.serviceSwitch)).warn);
        click(a, R.id.serviceSwitch);   // off, with no live service to disable: the settings open
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(a).getAction());
        click(a, R.id.btnRepair);
        AlertDialog d = dialog();
        assertEquals("服务需要修复", title(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(a).getAction());
        idle(1400);
        assertTrue(a.healChecking);
        connect();
        idle(700);
        assertFalse(a.healChecking);
        assertFalse(d.isShowing());
        assertFalse(((PillSwitch) a.findViewById(R.id.serviceSwitch)).warn);
        assertFalse(shown(a, R.id.btnRepair));
    }

    @Test public void voiceModeIsStoredStartsTheServiceAndAsksForTheMic() {
        MainActivity a = launch();
        click(a, R.id.rbVoice);
        assertTrue(prefs("ui").getBoolean("voice", false));
        assertEquals(VoiceWatchService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(R.id.rbVoice, ((RadioGroup) a.findViewById(R.id.modeGroup)).getCheckedRadioButtonId());
    }

    @Test public void autoModeAgreedSetsAutoAndReportsTheAgreement() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        prefs("ui").edit().putBoolean("voice", true).apply();
        MainActivity a = launch();
        click(a, R.id.rbAuto);
        AlertDialog d = dialog();
        assertEquals("使用说明", title(d));
        byText(d.getWindow().getDecorView(), "同意并开启").performClick();
        idle(0);
        assertFalse(d.isShowing());
        assertTrue(prefs("ui").getBoolean("agreed", false));
        assertFalse(prefs("ui").getBoolean("voice", true));
        assertEquals(R.id.rbAuto, ((RadioGroup) a.findViewById(R.id.modeGroup)).getCheckedRadioButtonId());
        assertEquals("辅助运行中", text(a, R.id.assistState));
        assertEquals(VoiceWatchService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        await(() -> !StandInServer.requests("agree").isEmpty());
        assertEquals("auto", StandInServer.requests("agree").get(0).get("kind"));
    }

    @Test public void newBadgeOnAutoModeFades() {
        ShadowChoreographer.setPaused(true);   // frames only as the clock moves
        MainActivity a = launch();
        Spanned label = (Spanned) ((TextView) a.findViewById(R.id.rbAuto)).getText();
        assertSame(a.orbSpan, label.getSpans(0, label.length(), NewBadgeSpan.class)[0]);
        float min = 1f;
        for (int k = 0; k < 40; k++) { idle(50); min = Math.min(min, a.orbSpan.alpha); }
        assertTrue(min < 0.4f);                 // faded out
        assertTrue(a.orbSpan.alpha > 0.9f);     // and in again
    }

    @Test public void panelSwitchAndPositionChipsReachTheLiveService() {
        AssistService s = connect();
        MainActivity a = launch();
        android.widget.CompoundButton panel = a.findViewById(R.id.panelSwitch);
        click(a, R.id.posChip2);
        assertEquals(3, prefs("overlay").getInt("pos", 0));
        assertEquals(3, s.overlay.lastPosition);
        panel.performClick();
        idle(0);
        assertTrue(panel.isChecked());   // snapped back until confirmed
        AlertDialog d = dialog();
        assertEquals("确定要关闭操作面板吗？", title(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(panel.isChecked());
        assertFalse(prefs("overlay").getBoolean("panel", true));
        assertNull(s.overlay.panel);
        panel.performClick();
        idle(0);
        assertTrue(prefs("overlay").getBoolean("panel", false));
        d = dialog();
        assertEquals("可选：让提醒直接浮在视频上", title(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent it = started(a);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.getAction());
        assertEquals("package:com.pelrerix.app", it.getDataString());
    }

    @Test public void noticeButtonShowsTheLastNoticeAndCopiesItsLink() {
        prefs("notice").edit().putInt("last_id", 5).putString("last_title", "新功能")
                .putString("last_body", "详见 https://example.com/a 谢谢").apply();
        MainActivity a = launch();
        click(a, R.id.btnNotice);
        AlertDialog d = dialog();
        assertEquals("新功能", title(d));
        press(d, DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
        assertEquals("https://example.com/a", String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()));
        assertEquals(5, prefs("notice").getInt("read_id", 0));
    }

    @Test public void returnButtonShowsOnlyWithReturnPkgAndOpensThatApp() {
        installApp("com.hg.drama", "红果短剧");
        assertFalse(shown(launch(), R.id.btnReturn));
        MainActivity a = launch(new Intent(ctx, MainActivity.class).putExtra("return_pkg", "com.hg.drama"));
        assertTrue(shown(a, R.id.btnReturn));
        assertEquals("返回「红果短剧」", text(a, R.id.btnReturn));
        click(a, R.id.btnReturn);
        assertEquals("com.hg.drama", started(a).getComponent().getPackageName());
    }

    @Test public void guideButtonsOpenTheGuide() {
        MainActivity a = launch();
        for (int id : new int[] {R.id.btnGuide, R.id.btnHelp}) {
            click(a, id);
            assertEquals(GuideActivity.class.getName(), started(a).getComponent().getClassName());
        }
    }

    @Test public void checkButtonShowsCheckingThenTheResult() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        MainActivity a = launch();
        a.findViewById(R.id.btnCheckUpdate).performClick();   // read before the answer can land
        assertEquals("正在检查…", text(a, R.id.versionText));
        assertEquals("识别规则已内置，无需联网", text(a, R.id.versionState));
        await(() -> ShadowToast.showedToast("发现新版本 1.1（当前 1.0）"));
        assertEquals("当前版本 1.0 · 新版本 1.1 可更新", text(a, R.id.versionText));
    }

    @Test public void reportButtonConfirmsThenKeepsThePageOnTheDevice() {
        synchronized (AssistService.recentPages) {
            AssistService.recentPages.clear();
            AssistService.recentPages.add(new String[] {"com.hg.drama", "上滑继续观看下一集"});
        }
        MainActivity a = launch();
        click(a, R.id.btnReport);
        AlertDialog d = dialog();
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("上滑继续观看下一集"));
        assertTrue(prefs("miss").getAll().isEmpty());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs("miss").getInt("com.hg.drama", 0));
    }

    @Test public void helpAndPauseButtons() {
        MainActivity a = launch();   // a fresh install: not granted yet
        click(a, R.id.btnAssistHelp);
        assertEquals("辅助操作说明", title(dialog()));
        assertEquals("继续", text(a, R.id.btnPause));
        click(a, R.id.btnPause);   // grants as the panel's tap does
        assertTrue(AssistService.isAssistRunning(ctx));
        assertEquals("辅助运行中", text(a, R.id.assistState));
        click(a, R.id.btnPause);
        assertTrue(prefs("svc").getBoolean("paused", false));
        assertTrue(prefs("svc").getBoolean("granted", false));
        assertEquals("继续", text(a, R.id.btnPause));
    }

    @Test public void voiceOptionsStoreAndReloadTheRecognizerAndMicButtonAsks() {
        prefs("ui").edit().putBoolean("voice", true).apply();
        MainActivity a = launch();
        assertFalse(shown(a, R.id.voiceOptions));
        click(a, R.id.voiceSummary);
        assertTrue(shown(a, R.id.voiceOptions));
        shadowOf(a).clearStartedServices();
        ((RadioButton) ((RadioGroup) a.findViewById(R.id.sensGroup)).getChildAt(2)).performClick();
        assertEquals(2, prefs("ui").getInt("kws_sens", 1));
        assertEquals(VoiceWatchService.ACTION_RELOAD, shadowOf(a).getNextStartedService().getAction());
        ((RadioButton) ((RadioGroup) a.findViewById(R.id.srcGroup)).getChildAt(1)).performClick();
        assertEquals(1, prefs("ui").getInt("kws_src", 0));
        assertEquals(VoiceWatchService.ACTION_RELOAD, shadowOf(a).getNextStartedService().getAction());
        click(a, R.id.btnMic);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void statsLineRefreshesEvery3s() {
        MainActivity a = launch();
        prefs("stat").edit().putInt("swipe_ok_total", 7).putString("ok_day_key", StatReporter.todayKey())
                .putInt("ok_day_count", 3).apply();
        idle(3000);
        assertEquals("今天帮您翻页 3 次 · 累计 7 次", text(a, R.id.statsText));
    }

    @Test public void launchSplashTicksWhileNotConnectedAndHidesAfter15s() {
        enable();
        MainActivity a = launch();
        assertTrue(shown(a, R.id.launchSplash));
        a.launchStartTime -= 4000;
        idle(600);
        assertEquals("系统正在恢复应用…", text(a, R.id.launchTitle));
        a.launchStartTime -= 12000;
        idle(600);
        assertFalse(shown(a, R.id.launchSplash));
    }

    @Test public void intentExtrasAutoUpdateNoticeAndMic() {
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        prefs("upd").edit().putString("pending_update_url", "https://updates.example/duanju/duanju-1.1.apk").apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("auto_update_now", true)).setup();
        MainActivity a = c.get();
        idle(500);
        assertEquals("还需要一步设置", title(dialog()));
        assertNull(prefs("upd").getString("pending_update_url", null));
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("notice_id", 9)
                .putExtra("notice_title", "停服通知").putExtra("notice_body", "见 https://example.com/n").putExtra("ask_mic", true));
        idle(0);
        AlertDialog d = dialog();
        assertEquals("停服通知", title(d));
        assertNotNull(d.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, prefs("notice").getInt("read_id", 0));
    }

    // ---- rules

    @Test public void threeServiceStates() {
        String[] states = {"off", "on-dead", "on-ok"};
        for (int i = 0; i < 3; i++) {
            if (i == 1) enable();
            if (i == 2) connect();
            MainActivity a = launch();
            PillSwitch sw = a.findViewById(R.id.serviceSwitch);
            assertEquals(states[i], a.computeServiceStatus());
            assertEquals(i > 0, sw.isChecked());
            assertEquals(i == 1, sw.warn);
            assertEquals(i == 1, shown(a, R.id.btnRepair));
            assertEquals(i == 1, shown(a, R.id.launchSplash));
        }
    }

    @Test public void termsDeclineAndCancelPutTheRadioBackToTheModeInForce() {
        MainActivity a = launch();
        RadioGroup g = a.findViewById(R.id.modeGroup);
        click(a, R.id.rbAuto);
        assertTrue(a.termsDialogShown);
        assertEquals(-1, g.getCheckedRadioButtonId());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.termsDialogShown);
        prefs("ui").edit().putBoolean("voice", true).apply();
        a.syncModeRadio();
        click(a, R.id.rbAuto);
        assertEquals(R.id.rbVoice, g.getCheckedRadioButtonId());
        dialog().cancel();
        idle(0);
        assertFalse(a.termsDialogShown);
        assertEquals(R.id.rbVoice, g.getCheckedRadioButtonId());
        assertFalse(prefs("ui").getBoolean("agreed", false));
        assertTrue(prefs("ui").getBoolean("voice", false));
    }
}
