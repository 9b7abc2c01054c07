package com.pelrerix.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** 主界面：服务开关、模式、声控选项、操作面板、统计、版本与启动遮罩。 */
public class MainActivity extends Activity {
    public static WeakReference activityRef = new WeakReference(null);
    // 位置小标签序号 → overlay/pos 的取值（0 顶部居中，2 左上，3 右上）
    public static int[] overlayPositions = {0, 2, 3};

    public boolean termsDialogShown, modeSyncing, healChecking, resumed, noticeRefreshPending;
    public boolean suppressOverlaySwitch, voiceMoreVisible;
    public NewBadgeSpan orbSpan;
    public View autoModeButton;
    public ValueAnimator orbAnimator;
    public TextView versionStateBox, versionView, launchHint, launchTitle, voiceSummaryText;
    public TextView statusText, assistStateText, statsText;
    public TextView[] posChips = new TextView[3];
    public View launchSplash, voiceOptions, repairButton, guideButton, returnButton;
    public Button pauseButton, appsButton;
    public RadioGroup modeGroup, sensGroup, srcGroup;
    public CompoundButton toggleSwitch, overlayPanelSwitch;
    public AlertDialog healDialog;
    public String returnPkg = "";
    public long launchStartTime;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Handler launchHandler = new Handler(Looper.getMainLooper());
    public final ActivityDelayedTask healTask = new ActivityDelayedTask(this, 0);
    public final ActivityDelayedTask updateTask = new ActivityDelayedTask(this, 1);
    public final ActivityDelayedTask statsTask = new ActivityDelayedTask(this, 2);
    public final ActivityDelayedTask launchTask = new ActivityDelayedTask(this, 3);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        CrashHandler.install(this);
        setContentView(R.layout.activity_main);

        toggleSwitch = (CompoundButton) findViewById(R.id.serviceSwitch);
        toggleSwitch.setOnCheckedChangeListener(new MainSwitchListener(this, 0));
        statusText = (TextView) findViewById(R.id.serviceStatus);
        repairButton = findViewById(R.id.btnRepair);
        guideButton = findViewById(R.id.btnGuide);
        returnButton = findViewById(R.id.btnReturn);

        modeGroup = (RadioGroup) findViewById(R.id.modeGroup);
        RadioButton rbAuto = (RadioButton) findViewById(R.id.rbAuto);
        autoModeButton = rbAuto;
        // 「自动翻页」后面画一个呼吸的 NEW 小胶囊
        float dp = getResources().getDisplayMetrics().density;
        SpannableString label = new SpannableString("自动翻页NEW");
        orbSpan = new NewBadgeSpan(Math.round(6 * dp), Math.round(5 * dp), Math.round(2 * dp));
        label.setSpan(orbSpan, 4, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rbAuto.setText(label);
        orbAnimator = ValueAnimator.ofFloat(1f, 0.3f);
        orbAnimator.setDuration(900);
        orbAnimator.setRepeatMode(ValueAnimator.REVERSE);
        orbAnimator.setRepeatCount(ValueAnimator.INFINITE);
        orbAnimator.addUpdateListener(new MainAnimatorListener(this));
        orbAnimator.start();

        voiceSummaryText = (TextView) findViewById(R.id.voiceSummary);
        voiceOptions = findViewById(R.id.voiceOptions);
        sensGroup = (RadioGroup) findViewById(R.id.sensGroup);
        srcGroup = (RadioGroup) findViewById(R.id.srcGroup);
        SharedPreferences ui = getSharedPreferences("ui", Context.MODE_PRIVATE);
        ((RadioButton) sensGroup.getChildAt(ui.getInt("kws_sens", 1))).setChecked(true);
        ((RadioButton) srcGroup.getChildAt(ui.getInt("kws_src", 0))).setChecked(true);
        sensGroup.setOnCheckedChangeListener(new MainActivityTask(this, 14));
        srcGroup.setOnCheckedChangeListener(new MainActivityTask(this, 15));

        assistStateText = (TextView) findViewById(R.id.assistState);
        pauseButton = (Button) findViewById(R.id.btnPause);

        overlayPanelSwitch = (CompoundButton) findViewById(R.id.panelSwitch);
        SharedPreferences ov = getSharedPreferences("overlay", Context.MODE_PRIVATE);
        overlayPanelSwitch.setChecked(ov.getBoolean("panel", true));
        overlayPanelSwitch.setOnCheckedChangeListener(new MainSwitchListener(this, 1));
        posChips[0] = (TextView) findViewById(R.id.posChip0);
        posChips[1] = (TextView) findViewById(R.id.posChip1);
        posChips[2] = (TextView) findViewById(R.id.posChip2);
        int pos = ov.getInt("pos", 0);
        int chip = 0;
        for (int i = 0; i < 3; i++) {
            posChips[i].setOnClickListener(new OverlayPositionListener(this, i));
            if (overlayPositions[i] == pos) chip = i;
        }
        updatePosChips(chip);

        statsText = (TextView) findViewById(R.id.statsText);
        appsButton = (Button) findViewById(R.id.btnApps);
        versionView = (TextView) findViewById(R.id.versionText);
        versionStateBox = (TextView) findViewById(R.id.versionState);
        launchSplash = findViewById(R.id.launchSplash);
        launchTitle = (TextView) findViewById(R.id.launchTitle);
        launchHint = (TextView) findViewById(R.id.launchHint);

        findViewById(R.id.btnNotice).setOnClickListener(new MainButtonListener(this, 0));
        returnButton.setOnClickListener(new MainButtonListener(this, 1));
        guideButton.setOnClickListener(new MainButtonListener(this, 2));
        findViewById(R.id.btnCheckUpdate).setOnClickListener(new MainButtonListener(this, 3));
        findViewById(R.id.btnReport).setOnClickListener(new MainButtonListener(this, 4));
        findViewById(R.id.btnAssistHelp).setOnClickListener(new MainButtonListener(this, 5));
        pauseButton.setOnClickListener(new MainButtonListener(this, 6));
        repairButton.setOnClickListener(new MainButtonListener(this, 7));
        findViewById(R.id.btnMic).setOnClickListener(new MainButtonListener(this, 8));
        findViewById(R.id.btnHelp).setOnClickListener(new MainButtonListener(this, 9));
        voiceSummaryText.setOnClickListener(new MainButtonListener(this, 10));
        appsButton.setOnClickListener(new MainButtonListener(this, 11));

        syncModeRadio();
        modeGroup.setOnCheckedChangeListener(new ModeRadioListener(this));

        // 无障碍已开启但服务还没连上（刚开机或进程刚被拉起）：先盖一层启动遮罩，并轮询到连上为止
        if ("on-dead".equals(computeServiceStatus())) {
            launchStartTime = System.currentTimeMillis();
            launchSplash.setVisibility(View.VISIBLE);
            healChecking = true;
        }
        UpdateCheckReceiver.scheduleCheck(this, 1800000L);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** 别处拉起本页时带来的参数。 */
    public void handleIntent(Intent it) {
        if (it == null) return;
        if (it.getBooleanExtra("auto_update_now", false)) {
            SharedPreferences upd = getSharedPreferences("upd", Context.MODE_PRIVATE);
            String url = upd.getString("pending_update_url", null);
            if (url != null && !url.isEmpty()) {
                upd.edit().remove("pending_update_url").apply();
                // Kind 6 starts only while resumed, so it runs after onResume.
                uiHandler.postDelayed(new DispatchTask(this, url, 6), 500);
            }
        }
        int noticeId = it.getIntExtra("notice_id", 0);
        String title = it.getStringExtra("notice_title");
        if (noticeId > 0 && title != null) {
            String body = it.getStringExtra("notice_body");
            SpannableString text = new SpannableString(body != null ? body : "");
            if (text.length() > 0) Linkify.addLinks(text, Linkify.WEB_URLS);
            uiHandler.post(new NoticeDialogTask(this, title, text, this, noticeId, NoticeManager.extractUrl(body), null));
        }
        if (it.getBooleanExtra("ask_mic", false)) forceMicPermission("ask_mic");
        String pkg = it.getStringExtra("return_pkg");
        if (pkg != null && !pkg.isEmpty()) {
            returnPkg = pkg;
            String name = StatReporter.getAppLabel(this, pkg);
            ((Button) returnButton).setText("返回" + (name.isEmpty() ? "刚才的 APP" : "「" + name + "」"));
            returnButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        activityRef = new WeakReference(this);
        NoticeManager.currentActivity = new WeakReference(this);
        UpdateAssistant.activityRef = new WeakReference(this);
        refreshServiceState();
        syncModeRadio();
        refreshVoiceSummary();
        showAppVersion();
        refreshAppsSummary();
        uiHandler.post(statsTask);
        uiHandler.postDelayed(updateTask, 3 * 60 * 1000L);
        if (healChecking) uiHandler.post(healTask);
        if (launchSplash.getVisibility() == View.VISIBLE) launchHandler.post(launchTask);
        if (!NoticeManager.ready) {
            NoticeManager.ready = true;
            new Thread(new LaunchTask(getApplicationContext())).start();
        }
        // 同步我的统计，结束后刷新统计行
        new Thread(new DispatchTask(getApplicationContext(), new MainActivityTask(this, 2), 99)).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // A notice that comes while the screen is hidden goes to the notification bar.
        NoticeManager.currentActivity = new WeakReference(null);
        uiHandler.removeCallbacks(healTask);
        uiHandler.removeCallbacks(updateTask);
        uiHandler.removeCallbacks(statsTask);
        launchHandler.removeCallbacks(launchTask);
    }

    @Override
    protected void onDestroy() {
        orbAnimator.cancel();
        super.onDestroy();
    }

    public boolean isAccessibilityEnabled() {
        return AssistService.isEnabled(this);
    }

    /** "off" 设置里没开；"on-ok" 已开且服务在线；"on-dead" 已开但服务没连上。 */
    public String computeServiceStatus() {
        if (!isAccessibilityEnabled()) return "off";
        return AssistService.instance != null ? "on-ok" : "on-dead";
    }

    public void refreshServiceState() {
        String st = computeServiceStatus();
        suppressOverlaySwitch = true;
        toggleSwitch.setChecked(!"off".equals(st));
        suppressOverlaySwitch = false;
        ((PillSwitch) toggleSwitch).setWarn("on-dead".equals(st));
        if ("on-ok".equals(st)) {
            statusText.setText("服务运行中：遇到「上滑继续」会替您上滑");
            statusText.setBackgroundColor(0xFFE3F5E9);
        } else if ("on-dead".equals(st)) {
            statusText.setText("服务异常：系统停掉了后台服务，点「修复」重新开启");
            statusText.setBackgroundColor(0xFFFFE0B2);
        } else {
            statusText.setText("服务未开启：打开开关，按引导开启无障碍");
            statusText.setBackgroundColor(0xFFECEFF1);
        }
        repairButton.setVisibility("on-dead".equals(st) ? View.VISIBLE : View.GONE);
        guideButton.setVisibility("off".equals(st) ? View.VISIBLE : View.GONE);
        if (!"on-dead".equals(st) && launchSplash.getVisibility() == View.VISIBLE) scheduleLaunchHide();
        if ("on-ok".equals(st) && healChecking) {
            healChecking = false;
            if (healDialog != null) healDialog.dismiss();
        }
        refreshAssistRow();
    }

    public void scheduleLaunchHide() {
        launchHandler.removeCallbacks(launchTask);
        launchSplash.setVisibility(View.GONE);
    }

    /** 修复：服务开着却没连上，请用户到无障碍设置里关掉再打开；同时轮询到恢复为止。 */
    public void showHealDialog() {
        healDialog = new AlertDialog.Builder(this)
                .setTitle("服务需要修复")
                .setMessage("系统把「短剧声控助手」的后台服务停掉了。\n\n请到 设置→无障碍 里把「短剧声控助手」关掉再打开，回来就好了。")
                .setPositiveButton("去修复", new MainDialogClickListener(this, 7))
                .setNegativeButton("取消", null)
                .show();
        healChecking = true;
        uiHandler.removeCallbacks(healTask);
        uiHandler.post(healTask);
    }

    public boolean hasAcceptedTerms() {
        return getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("agreed", false);
    }

    public void showTermsDialog(boolean reopenVoice) {
        if (termsDialogShown) return;
        termsDialogShown = true;
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * dp);
        box.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setTextSize(14);
        tv.setText("开启「自动翻页」前请阅读：\n\n"
                + "1. 本工具在您看短剧时，发现页面出现「上滑继续」等提示，替您完成一次上滑。\n"
                + "2. 只读取屏幕上的提示文字用于判断，不读取其他内容，不上传您的屏幕。\n"
                + "3. 只执行页面滑动：不修改、不屏蔽任何第三方应用的界面、内容或广告，不注入代码、不代您登录或提交。\n"
                + "4. 本工具为独立第三方软件，与任何内容平台无合作、无授权、无关联。\n"
                + "5. 您可随时在本页暂停或关闭服务。\n\n"
                + "点「同意并开启」即表示您已了解并同意以上内容。");
        sv.addView(tv);
        box.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button agree = new Button(this);
        agree.setText("同意并开启");
        box.addView(agree, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog[] holder = new AlertDialog[1];
        agree.setOnClickListener(new ConfirmDismissListener(this, holder, new ConfirmAction(this)));
        holder[0] = new AlertDialog.Builder(this)
                .setTitle("使用说明")
                .setView(box)
                .setNegativeButton("不同意", new ConfirmClickListener(this, reopenVoice))
                .setOnCancelListener(new MainCancelListener(this, reopenVoice))
                .show();
        // Caps the text at 55% of the screen once it has been measured.
        sv.post(new ScrollHeightLimiter(this, tv, sv));
    }

    /** 记下模式并启停声控服务。 */
    public void setVoiceMode(boolean voice, boolean fromUser) {
        getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("voice", voice).apply();
        Intent svc = new Intent(this, VoiceWatchService.class);
        if (voice) {
            startForegroundService(svc);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                forceMicPermission("voice");
            }
        } else {
            stopService(svc);
        }
        if (fromUser) {
            Toast.makeText(this, voice ? "已开启语音模式" : "已切换到自动翻页", Toast.LENGTH_SHORT).show();
        }
        syncModeRadio();
        refreshVoiceSummary();
    }

    /** 单选框回到当前生效的模式；自动翻页未同意说明时两项都不选。 */
    public void syncModeRadio() {
        modeSyncing = true;
        if (getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice", false)) modeGroup.check(R.id.rbVoice);
        else if (hasAcceptedTerms()) modeGroup.check(R.id.rbAuto);
        else modeGroup.clearCheck();
        modeSyncing = false;
    }

    public void refreshVoiceSummary() {
        String s;
        if (!getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice", false)) s = "声控未开启";
        else if (VoiceWatchService.isReloading) s = "声控：正在切换灵敏度…";
        else if (VoiceWatchService.isListening) s = "声控：正在听，说「上滑」试试";
        else if (VoiceWatchService.isStandby) s = "声控：待机（需要麦克风权限）";
        else if (VoiceWatchService.isReady) s = "声控：已停止（见通知）";   // the spotter stopped on an error
        else s = "声控：正在启动…";
        voiceSummaryText.setText(s + (voiceMoreVisible ? "  ▲" : "  ▼ 更多选项"));
    }

    public void setVoiceMoreVisible(boolean visible) {
        voiceMoreVisible = visible;
        voiceOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
        refreshVoiceSummary();
    }

    /** 灵敏度或麦克风来源改了：声控开着时让服务重建识别器。 */
    public void reloadVoice() {
        if (getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("voice", false)) {
            startForegroundService(new Intent(this, VoiceWatchService.class).setAction(VoiceWatchService.ACTION_RELOAD));
        }
    }

    public void forceMicPermission(String reason) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if ("notice".equals(reason)) Toast.makeText(this, "麦克风权限已开启", Toast.LENGTH_SHORT).show();
            return;
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 8);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != 8) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "麦克风已授权", Toast.LENGTH_SHORT).show();
            // The voice service waits in standby without the mic; a reload starts listening.
            reloadVoice();
        } else {
            Toast.makeText(this, "没有麦克风权限，声控无法工作", Toast.LENGTH_LONG).show();
        }
    }

    public void refreshAssistRow() {
        boolean running = AssistService.isAssistRunning(this);
        assistStateText.setText(running ? "辅助运行中" : "辅助已暂停");
        pauseButton.setText(running ? "暂停" : "继续");
    }

    public void updatePosChips(int position) {
        for (int i = 0; i < 3; i++) {
            boolean on = i == position;
            posChips[i].setBackgroundColor(on ? 0xFF07A854 : 0xFFE5E7EB);
            posChips[i].setTextColor(on ? 0xFFFFFFFF : 0xFF445B4C);
        }
    }

    public void broadcastOverlaySettings() {
        AssistService s = AssistService.instance;
        if (s != null) s.applyOverlaySettings();
    }

    public void setOverlayPanel(boolean on) {
        getSharedPreferences("overlay", Context.MODE_PRIVATE).edit().putBoolean("panel", on).apply();
        broadcastOverlaySettings();
    }

    public void showAppVersion() {
        String name = "?";
        try { name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        SharedPreferences upd = getSharedPreferences("upd", Context.MODE_PRIVATE);
        String text = "当前版本 " + name;
        if (upd.getInt("latest_code", 0) > UpdateAssistant.getVersionCode(this)) {
            text += " · 新版本 " + upd.getString("latest_name", "") + " 可更新";
        }
        versionView.setText(text);
    }

    public void refreshStats() {
        SharedPreferences sp = getSharedPreferences("stat", Context.MODE_PRIVATE);
        int today = StatReporter.todayKey().equals(sp.getString("ok_day_key", "")) ? sp.getInt("ok_day_count", 0) : 0;
        statsText.setText("今天帮您翻页 " + today + " 次 · 累计 " + sp.getInt("swipe_ok_total", 0) + " 次");
    }

    public void refreshAppsSummary() {
        appsButton.setText("选择 APP（已选 " + DramaAppUtils.getAllowedPackages(this).size() + " 个）");
    }

    public void returnToCallerApp() {
        Intent it = getPackageManager().getLaunchIntentForPackage(returnPkg);
        if (it == null) {
            Toast.makeText(this, "打不开这个 APP", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(it);
    }
}
