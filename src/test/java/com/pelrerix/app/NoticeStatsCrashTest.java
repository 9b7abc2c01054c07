package com.pelrerix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

// Notices, usage stats and crash reports, through the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class NoticeStatsCrashTest {
    Application app;
    NotificationManager nm;
    Thread.UncaughtExceptionHandler jvmHandler;

    @Before public void setUp() {
        // not in @BeforeClass: the server must take its TLS context from the Conscrypt provider
        // that Robolectric installs for each test
        StandInServer.start();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NoticeManager.ready = false;
        NoticeManager.listener = null;
        NoticeManager.currentActivity = new WeakReference(null);
        // each test starts as a fresh process: no crash handler yet
        CrashHandler.installed = false;
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After public void tearDown() {
        offline(false);
        NoticeManager.ready = false;   // as a finished fetch leaves it, which UpdateTest waits for
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    // ---- helpers

    SharedPreferences prefs(String name) { return app.getSharedPreferences(name, 0); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static int count(String t) { return StandInServer.requests(t).size(); }

    static Map<String, String> last(String t) {
        return StandInServer.requests(t).get(count(t) - 1);
    }

    /** The network is down: every https request goes to a closed local port. */
    static void offline(boolean down) {
        if (down) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "9");
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    static String notice(int id, String title, String extra) {
        return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"body\": \"" + title + "：详见 https://example.com/n" + id
                + " 谢谢\"" + extra + "}";
    }

    static void feed(String... notices) { StandInServer.setNotices("{\"notices\": [" + String.join(", ", notices) + "]}"); }

    /** The title of the notice in the notification bar (then cleared), or null. */
    String bar() {
        Notification n = shadowOf(nm).getNotification(2030);
        nm.cancelAll();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String sha256(String s) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))));
    }

    void crash(String msg) throws InterruptedException {
        Thread t = new Thread(() -> { throw new IllegalStateException(msg); });
        t.start();
        t.join();
    }

    // ---- notices

    @Test public void mainScreenBaselineThenNewNoticePopsUpAndShowsAgain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs("notice").contains("base_id") && !NoticeManager.ready);
        assertEquals(1, prefs("notice").getInt("base_id", 0));   // the feed's notice 1 is history
        assertNull(dialog());
        feed(notice(2, "新功能上线", ""));
        c.pause().resume();
        waitFor(() -> dialog() != null);
        AlertDialog d = dialog();
        assertEquals("新功能上线", String.valueOf(shadowOf(d).getTitle()));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // 复制链接
        idle();
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals("https://example.com/n2", String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()));
        assertEquals(1, prefs("notice").getInt("read_id", 0));
        // 最近公告 shows it again; 知道了 marks it read
        c.get().findViewById(R.id.btnNotice).performClick();
        AlertDialog again = dialog();
        assertNotSame(d, again);
        assertEquals("新功能上线：详见 https://example.com/n2 谢谢",
                String.valueOf(((TextView) again.findViewById(android.R.id.message)).getText()));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, prefs("notice").getInt("read_id", 0));
        c.pause();   // hidden: the next notice goes to the notification bar
        feed(notice(3, "后台公告", ""));
        NoticeManager.fetchNotices(app, true);
        assertEquals("后台公告", bar());
    }

    @Test public void alarmPutsNoticeInTheBarAndPingsWake() throws Exception {
        StandInServer.setVersionJson(null);
        String did = StatReporter.getDeviceId(app);
        prefs("notice").edit().putInt("base_id", 1).putInt("read_id", 1).apply();
        feed(notice(3, "今晚维护", ", \"popup\": true"));
        StandInServer.setDown("notice.app.example");   // the feed then comes from fallback.example
        UpdateCheckReceiver.scheduleCheck(app, 1000L);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> shadowOf(nm).getNotification(2030) != null && count("wake") == 1);
        Notification n = shadowOf(nm).getNotification(2030);
        assertEquals("今晚维护", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("notice_id", 0));
        assertEquals("今晚维护", open.getStringExtra("notice_title"));
        assertEquals("今晚维护：详见 https://example.com/n3 谢谢", open.getStringExtra("notice_body"));
        Map<String, String> wake = last("wake");
        assertEquals("tick", wake.get("w"));
        assertEquals(did, wake.get("did"));
        assertEquals("1", wake.get("v"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> count("wake") == 2);
        assertEquals("boot", last("wake").get("w"));
    }

    @Test public void noticeFiltersRepeatAndDailyBudget() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        prefs("notice").edit().putInt("base_id", 10).putInt("read_id", 11).apply();
        String past = ", \"untilMs\": " + (System.currentTimeMillis() - 1000);
        String[] skipped = {notice(9, "开始前", ""), notice(11, "已读", ""), notice(12, "过期", past),
                notice(13, "太旧", ", \"minVersionCode\": 6"), notice(14, "太新", ", \"maxVersionCode\": 4"),
                notice(15, "撤回", ", \"enabled\": false")};
        feed(skipped);
        NoticeManager.fetchNotices(app, false);
        assertNull(bar());
        String ok = notice(16, "可见", ", \"minVersionCode\": 5, \"maxVersionCode\": 5, \"untilMs\": "
                + (System.currentTimeMillis() + 60000));
        feed(String.join(", ", skipped), ok);
        NoticeManager.fetchNotices(app, false);
        assertEquals("可见", bar());
        NoticeManager.fetchNotices(app, false);
        assertNull(bar());   // unread, but shown less than 2 hours ago
        prefs("notice").edit().putLong("rem_16", System.currentTimeMillis() - 7201000L).apply();
        NoticeManager.fetchNotices(app, false);
        assertEquals("可见", bar());
        feed(ok, notice(17, "第三条", ""));
        NoticeManager.fetchNotices(app, false);
        assertEquals("第三条", bar());
        feed(ok, notice(17, "第三条", ""), notice(18, "第四条", ""));
        NoticeManager.fetchNotices(app, false);
        assertNull(bar());   // 3 a day
        assertEquals(17, prefs("notice").getInt("seen_id", 0));
        assertEquals(0L, prefs("notice").getLong("rem_18", 0L));
        prefs("notice").edit().putString("budget_day", "19700101").apply();
        NoticeManager.fetchNotices(app, false);
        assertEquals("第四条", bar());
    }

    @Test public void targetedNoticeShowsOnlyOnItsDevice() throws Exception {
        prefs("notice").edit().putInt("base_id", 1).putInt("read_id", 1).apply();
        String did = StatReporter.getDeviceId(app);
        String mine = sha256("21:" + did).substring(0, 12);
        // the code of another notice id is no match
        feed(notice(20, "别人的", ", \"targets\": [\"" + sha256("20:other").substring(0, 12) + "\"]"),
                notice(21, "我的", ", \"targets\": [\"" + sha256("20:" + did).substring(0, 12) + "\"]"));
        NoticeManager.fetchNotices(app, false);
        assertNull(bar());
        feed(notice(21, "我的", ", \"targets\": [\"000000000000\", \"" + mine + "\"]"));
        NoticeManager.fetchNotices(app, false);
        assertEquals("我的", bar());
    }

    // ---- stats

    @Test public void actionCountedHeartbeatSentAndMainScreenSyncs() throws Exception {
        String did = StatReporter.getDeviceId(app);
        StatReporter.recordAction(app, "上滑继续");
        assertEquals(1, prefs("stat").getInt("swipe_ok_total", 0));
        assertEquals(1, prefs("stat").getInt("ok_day_count", 0));
        waitFor(() -> count("hb") == 1);
        assertEquals(did, last("hb").get("did"));
        assertEquals("1", last("hb").get("n"));
        // three more from an earlier install with this device id
        StatReporter.pingUrl("https://stat.example/duanju-stat?t=hb&did=" + did + "&n=3");
        NoticeManager.ready = true;   // no notice fetch
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView stats = a.findViewById(R.id.statsText);
        waitFor(() -> "今天帮您翻页 4 次 · 累计 4 次".equals(stats.getText().toString())
                && !prefs("stat").getString("myacts", "").isEmpty());
        String acts = prefs("stat").getString("myacts", "");
        assertTrue(acts, acts.startsWith("{\"acts\": [") && acts.contains("\"n\": \"3\""));
    }

    @Test public void eventLogAndAgreeRecord() throws Exception {
        String did = StatReporter.getDeviceId(app);
        new BackgroundTask(app, 0).run();   // the download starts
        StatReporter.sendEventAsync(0, app, "svc", "com.pelrerix.app");
        new Thread(new AgreeReporter(app, "auto", "1")).start();
        waitFor(() -> count("swlog") == 2 && count("agree") == 1);
        for (Map<String, String> r : StandInServer.requests("swlog")) {
            assertEquals("stat-server.example", r.get("host"));
            assertEquals(did, r.get("did"));
            assertEquals("0", r.get("tr"));
            assertEquals("1", r.get("v"));
            assertEquals("dl".equals(r.get("k")) ? "unknown" : sha256("com.pelrerix.app").substring(0, 8), r.get("pkg"));
        }
        assertEquals(did, last("agree").get("did"));
        assertEquals("1", last("agree").get("v"));
    }

    @Test public void unsentHeartbeatsAreAddedBackBySync() throws Exception {
        offline(true);
        StatReporter.recordAction(app, "上滑继续");
        StatReporter.recordAction(app, "上滑继续");
        waitFor(() -> prefs("stat").getInt("swipe_ok", 0) == 2);
        offline(false);
        StatReporter.recordAction(app, "上滑继续");
        waitFor(() -> count("hb") == 1);
        new DispatchTask(app, (Runnable) null, 99).run();   // the main screen's sync
        // server 1 + unsent 2 = the 3 actions made; today's count is not lowered to the server's 1
        assertEquals(3, prefs("stat").getInt("swipe_ok_total", 0));
        assertEquals(3, prefs("stat").getInt("ok_day_count", 0));
    }

    // ---- crash reports

    @Test public void uncaughtCrashIsSavedAndSentOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        crash("boom");
        assertTrue(prefs("crash").getString("last", "").contains("IllegalStateException: boom"));
        assertFalse(prefs("crash").getBoolean("pending", true));
        assertEquals(1, count("crash"));
        assertTrue(last("crash").get("st").contains("IllegalStateException: boom"));
        assertEquals(StatReporter.getDeviceId(app), last("crash").get("did"));
        assertEquals("1.0", last("crash").get("vn"));
        crash("boom");   // the same crash within 5 minutes
        CrashHandler.installed = false;
        Robolectric.buildActivity(MainActivity.class).setup();   // next start: nothing pending
        assertEquals(1, count("crash"));
    }

    @Test public void crashWhileOfflineIsSentAtNextStart() throws Exception {
        CrashHandler.install(app);
        offline(true);
        crash("offline");
        offline(false);
        assertTrue(prefs("crash").getBoolean("pending", false));
        assertEquals(0, count("crash"));
        CrashHandler.installed = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> count("crash") == 1 && !prefs("crash").getBoolean("pending", true));
        assertTrue(last("crash").get("st").contains("IllegalStateException: offline"));
    }

    @Test public void crashRepeatWindowAndStatsSwitch() throws Exception {
        String report = "ver=1.0\njava.lang.RuntimeException: same\n\tat x.y(z)";
        String sig = "java.lang.RuntimeException: same";
        prefs("crash").edit().putString("last", report).putBoolean("pending", true)
                .putString("sig", sig).putLong("sig_at", System.currentTimeMillis() - 299000L).apply();
        CrashHandler.reportCrash(app, 3000);
        assertEquals(0, count("crash"));
        assertFalse(prefs("crash").getBoolean("pending", true));
        prefs("crash").edit().putBoolean("pending", true).putLong("sig_at", System.currentTimeMillis() - 301000L).apply();
        prefs("svc").edit().putBoolean("stat_on", false).apply();
        CrashHandler.reportCrash(app, 3000);
        assertEquals(0, count("crash"));
        assertTrue(prefs("crash").getBoolean("pending", false));
        prefs("svc").edit().putBoolean("stat_on", true).apply();
        CrashHandler.reportCrash(app, 3000);
        assertEquals(1, count("crash"));
        assertFalse(prefs("crash").getBoolean("pending", true));
    }
}
