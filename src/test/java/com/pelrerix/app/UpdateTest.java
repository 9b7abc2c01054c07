package com.pelrerix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

// Update check, prompt, download and install, through the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String APK = "https://updates.example/duanju/duanju-1.1.apk";
    Application app;

    @Before
    public void setUp() throws InterruptedException {
        waitFor(() -> !NoticeManager.ready); // a notice fetch left running by the test before
        StandInServer.start();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        UpdateAssistant.updateRunning = false;
        UpdateAssistant.downloadInProgress = false;
        UpdateAssistant.activityRef = new WeakReference(null);
        ReminderOverlay.dismissOverlay();
    }

    @Test
    public void manualCheckShowsUpdateDialogAndBrowserDownload() throws Exception {
        MainActivity act = open(new Intent());
        act.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> dialog() != null);
        Dialog dlg = dialog();
        View d = dlg.getWindow().getDecorView();
        assertNotNull(find(d, "新版本已就绪"));
        assertNotNull(find(d, "1.1"));
        assertNotNull(find(d, "稍后"));
        assertNotNull(find(d, "立即更新"));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("发现新版本 1.1（当前 1.0）", ShadowToast.getTextOfLatestToast());
        find(d, "浏览器下载").performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(APK, browse.getDataString());
        idle();
        assertFalse(dlg.isShowing());
    }

    @Test
    public void manualCheckUpToDateOrFailed() throws Exception {
        MainActivity act = open(new Intent());
        StandInServer.setVersionJson("{\"versionCode\": 1, \"versionName\": \"1.0\", \"apkUrl\": \"" + APK + "\"}");
        assertEquals("已是最新版本（1.0）", manualCheck(act));
        assertEquals("已是最新版本", act.versionStateBox.getText().toString());
        // a newer code without an apk URL is no update either
        StandInServer.setVersionJson("{\"versionCode\": 2, \"versionName\": \"1.1\"}");
        assertEquals("已是最新版本（1.0）", manualCheck(act));
        StandInServer.setVersionJson(null);
        assertEquals("检查失败：" + "https://updates.example/duanju/version.json", manualCheck(act));
        assertNotEquals("已是最新版本", act.versionStateBox.getText().toString());
        assertNull(dialog());
    }

    @Test
    public void autoCheckEveryThreeMinutesWithItsHolds() throws Exception {
        MainActivity act = open(new Intent());
        tick();
        waitFor(() -> dialog() != null);
        tick(); // the prompt still shows: no second one
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        find(dialog().getWindow().getDecorView(), "稍后").performClick();
        idle();
        assertFalse(UpdateAssistant.updateRunning);
        tick(); // dismissed just now: held for 10 minutes
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        app.getSharedPreferences("upd", 0).edit().putLong("dismiss_2", System.currentTimeMillis() - 601000L).apply();
        UpdateAssistant.downloadInProgress = true;
        tick(); // none while a download runs
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        UpdateAssistant.downloadInProgress = false;
        tick(); // the 10 minutes are over
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        act.finish();
    }

    @Test
    public void alarmCheckNotifiesAndShowsTheCard() throws Exception {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
        UpdateCheckReceiver.scheduleCheck(app, 1000L);
        fireAlarm(alarms);
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        assertEquals("发现新版本 1.1", shadowOf(nm).getNotification(2010).extras.getString("android.title"));
        assertEquals(NotificationHelper.updateChannel().getId(), shadowOf(nm).getNotification(2010).getChannelId());
        assertEquals("tick", StandInServer.requests("wake").get(0).get("w"));
        assertTrue(paths().contains("/duanju-notice"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(1800000L, next.triggerAtTime - System.currentTimeMillis(), 60000L);

        find(card(), "立即更新").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("auto_update_now", false));
        assertNull(card());
        // the main screen opened so starts the download: without "install unknown apps", 去开启
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        open(open);
        AlertDialog ask = waitAlert("还需要一步设置");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.pelrerix.app", settings.getDataString());

        // next alarm, after the card's 2 hours: 稍后再说 snoozes the card for this version
        app.getSharedPreferences("upd", 0).edit().clear().apply();
        fireAlarm(alarms);
        find(card(), "稍后再说").performClick();
        assertEquals(2, app.getSharedPreferences("upd", 0).getInt("card_snooze_v", 0));
        assertNull(card());
    }

    @Test
    public void downloadInstallsThroughASession() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        int[] session = {0};
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new Sessions() {
            @Override public void onFinished(int id, boolean ok) { session[0] = id; }
        }, new Handler(Looper.getMainLooper()));
        MainActivity act = open(new Intent());
        act.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> dialog() != null);
        find(dialog().getWindow().getDecorView(), "立即更新").performClick();
        AlertDialog pd = waitAlert("正在更新");
        waitFor(() -> session[0] > 0);
        waitFor(() -> shadowOf(pd).getMessage().toString().startsWith("已提交系统安装"));
        assertTrue(paths().contains("/duanju/duanju-1.1.apk"));
        assertFalse(new File(app.getCacheDir(), "lianbo-update.apk").exists());

        PendingIntent status = PendingIntent.getBroadcast(app, session[0],
                new Intent("com.pelrerix.app.INSTALL_STATUS").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        assertNotNull(shadowOf(nm).getNotification(2011));
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertEquals("新版本安装成功", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nm).getNotification(2011));
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"));
        idle();
        assertEquals("安装未完成：空间不足。可改用「用浏览器下载」兜底。", ShadowToast.getTextOfLatestToast());
        assertTrue(pd.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(pd.isShowing());
        assertFalse(UpdateAssistant.downloadInProgress);
    }

    @Test
    public void failedSessionFallsBackToDownloads() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // the installer drops each session as soon as it is made
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        installer.registerSessionCallback(new Sessions() {
            @Override public void onCreated(int id) { installer.abandonSession(id); }
        }, new Handler(Looper.getMainLooper()) {
            @Override public boolean sendMessageAtTime(Message m, long at) { m.getCallback().run(); return true; }
        });
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri one = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        shadowOf(app.getContentResolver()).registerOutputStream(one, saved);
        MainActivity act = open(new Intent());
        UpdateAssistant.startUpdateDownload(act, APK);
        AlertDialog pd = waitAlert("正在更新");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // the fallback's thread posts the 30 s close just after it starts the installer
        for (int i = 0; i < 50 && pd.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        assertFalse(pd.isShowing());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(one, view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue(saved.size() >= 10240 && saved.toByteArray()[0] == 'P');

        // and when that fails too: 拉起安装失败
        Uri two = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2");
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(two, () -> { throw new IllegalStateException("存储已满"); });
        UpdateAssistant.startUpdateDownload(act, APK);
        assertTrue(failure().startsWith("拉起安装失败：存储已满"));
    }

    @Test
    public void versionCompareAndApkChoice() {
        assertEquals(12, UpdateAssistant.parseVersionCode("{\"versionCode\": 12, \"versionName\": \"1.2\"}"));
        assertEquals(12, UpdateAssistant.parseVersionCode("{\"versionCode\":12}"));
        assertEquals(-1, UpdateAssistant.parseVersionCode("{\"versionName\": \"1.2\"}"));
        String both = "{\"apkUrl\": \"https://u.example/a.apk\", \"apkUrlV7a\": \"https://u.example/v7.apk\"}";
        String[] abis = Build.SUPPORTED_ABIS;
        try {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a", "armeabi-v7a"});
            assertEquals("https://u.example/a.apk", UpdateAssistant.pickApkUrl(both));
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"armeabi-v7a"});
            assertEquals("https://u.example/v7.apk", UpdateAssistant.pickApkUrl(both));
            assertEquals("https://u.example/a.apk", UpdateAssistant.pickApkUrl("{\"apkUrl\": \"https://u.example/a.apk\"}"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    @Test
    public void downloadsThatAreNoApkOrIncompleteFail() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity act = open(new Intent());
        StandInServer.setApk(("<html>" + "x".repeat(20000)).getBytes("UTF-8"), Integer.MAX_VALUE);
        UpdateAssistant.startUpdateDownload(act, APK);
        assertEquals("下载失败：下载内容不是有效的安装包", failure());
        StandInServer.reset();
        StandInServer.setApk(null, 5000);
        UpdateAssistant.startUpdateDownload(act, APK);
        assertEquals("下载失败：下载不完整（4 KB / 16 KB），网络中断了，请重试", failure());
        assertFalse(new File(app.getCacheDir(), "lianbo-update.apk").exists());
        assertFalse(UpdateAssistant.downloadInProgress);
    }

    // --- helpers

    MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    // runs the main looper until done holds, while the app's threads and the server work
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // three minutes on: the main screen's automatic check runs and is answered
    static void tick() throws InterruptedException {
        int before = versionGets();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(() -> versionGets() > before);
        Thread.sleep(300);
        idle();
    }

    static int versionGets() {
        return (int) StandInServer.requests(null).stream().filter(r -> "/duanju/version.json".equals(r.get("path"))).count();
    }

    static List<String> paths() {
        return StandInServer.requests(null).stream().map(r -> r.get("path")).collect(java.util.stream.Collectors.toList());
    }

    String manualCheck(MainActivity act) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        act.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    // the showing update dialog, if any
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), "立即更新") != null ? d : null;
    }

    static AlertDialog waitAlert(String title) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the reason the 更新失败 dialog gives
    static String failure() throws InterruptedException {
        AlertDialog d = waitAlert("更新失败");
        return shadowOf(d).getMessage().toString().split("\n")[0];
    }

    void fireAlarm(ShadowAlarmManager alarms) throws Exception {
        int before = versionGets();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> versionGets() > before && alarms.peekNextScheduledAlarm() != null);
        waitFor(() -> card() != null);
    }

    // the update card over other apps
    View card() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) if (find(v, "稍后再说") != null) return v;
        return null;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static class Sessions extends PackageInstaller.SessionCallback {
        @Override public void onCreated(int id) {}
        @Override public void onBadgingChanged(int id) {}
        @Override public void onActiveChanged(int id, boolean active) {}
        @Override public void onProgressChanged(int id, float progress) {}
        @Override public void onFinished(int id, boolean ok) {}
    }
}
