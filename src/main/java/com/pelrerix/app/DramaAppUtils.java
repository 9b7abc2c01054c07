package com.pelrerix.app;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// 短剧应用名单（prefs dapps：on 允许 / off 屏蔽，逗号拼接）、应用选择框、选项弹窗、条款同意、通道自愈。
public abstract class DramaAppUtils {
    // Launcher labels holding one of these name a drama app (seeded once into the allow list).
    private static final String[] DRAMA_WORDS = {"短剧", "剧场"};
    private static final String[] VIDEO_WORDS = {"视频", "影视", "剧", "电影"};

    // 先弹“正在读取”，后台线程读应用列表，读完由 DispatchTask 0 关掉它并弹出选择框。
    public static void showAppPicker(Context ctx, Runnable onDone, AppsDismissListener onClosed) {
        AlertDialog loading = new AlertDialog.Builder(ctx)
                .setMessage("正在读取应用列表…")
                .setCancelable(false)
                .create();
        loading.show();
        new Thread(new AppListLoader(ctx, new Handler(Looper.getMainLooper()), loading, onClosed, onDone),
                "app-list").start();
    }

    // 显示选择框：搜索框 + 已选摘要 + 列表。顺序为已选、视频类，其他应用仅搜索可见；取消不改任何设置。
    public static Dialog buildAppPickerDialog(Context ctx, Runnable onDone, List<AppEntry> list) {
        final ArrayList<AppEntry> all = new ArrayList<>(list);
        Collections.sort(all, new Comparator<AppEntry>() {   // stable: label order kept within a group
            @Override public int compare(AppEntry a, AppEntry b) { return Integer.compare(a.group, b.group); }
        });
        ArrayList<AppEntry> shown = new ArrayList<>();
        for (AppEntry e : all) if (!e.searchOnly) shown.add(e);

        int pad = UpdateAssistant.dpToPx(ctx, 16);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);
        EditText search = new EditText(ctx);
        search.setSingleLine(true);
        search.setHint("搜索应用名或包名（其他应用搜索后可见）");
        TextView summary = new TextView(ctx);
        summary.setTextColor(0xFF2E7D32);
        summary.setPadding(0, pad / 2, 0, pad / 2);
        summary.setText(buildPickerSummary(all));
        ListView lv = new ListView(ctx);
        AppPickerAdapter adapter = new AppPickerAdapter(ctx, shown, ctx, new HashMap(), UpdateAssistant.dpToPx(ctx, 36));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AppCheckListener(shown, summary, all));
        search.addTextChangedListener(new AppFilterWatcher(shown, all, adapter));
        root.addView(search);
        root.addView(summary);
        root.addView(lv);

        AlertDialog d = new AlertDialog.Builder(ctx)
                .setTitle("选择要辅助的 APP")
                .setView(root)
                .setPositiveButton("保存", new ToggleApplyListener(ctx, onDone, all))
                .setNegativeButton("取消", null)
                .create();
        d.show();
        return d;
    }

    // 摘要行：已选数量和前几个名称。
    public static String buildPickerSummary(List selection) {
        int n = 0;
        StringBuilder names = new StringBuilder();
        for (Object o : selection) {
            AppEntry e = (AppEntry) o;
            if (!e.checked) continue;
            if (++n <= 3) names.append(n > 1 ? "、" : "").append(e.label);
        }
        if (n == 0) return "已选 0 个（点一行即可勾选）";
        return "已选 " + n + " 个：" + names + (n > 3 ? " 等" : "");
    }

    // 次要按钮：点后关闭弹窗。
    public static DialogButton makeOption(String label, DialogInterface.OnClickListener l) {
        return new DialogButton(label, false, true, l);
    }

    // 未显示的弹窗：content 下面一排按钮，主按钮为绿底白字。调用方自己 show()。
    public static Dialog buildOptionsDialog(Context ctx, String title, View content, DialogButton[] buttons) {
        final AlertDialog d = new AlertDialog.Builder(ctx).setTitle(title).create();
        int pad = UpdateAssistant.dpToPx(ctx, 12);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < buttons.length; i++) {
            final DialogButton b = buttons[i];
            final int which = i;
            Button btn = new Button(ctx);
            btn.setText(b.label);
            if (b.primary) {
                btn.setBackgroundColor(0xFF2E7D32);
                btn.setTextColor(0xFFFFFFFF);
            } else {
                btn.setTextColor(0xFF2E7D32);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (b.listener != null) b.listener.onClick(d, which);
                    if (b.dismissOnClick) d.dismiss();
                }
            });
            row.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(row);
        d.setView(root);
        return d;
    }

    public static void setAgreement(Context ctx, boolean agreed) {
        ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("agreed", agreed).apply();
    }

    // 只做一次：桌面应用里名称像短剧应用的，加入允许名单。
    public static void seedDefaultAllowlistByName(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("dapps", Context.MODE_PRIVATE);
        if (sp.getBoolean("seeded", false)) return;
        Set<String> on = getAllowedPackages(ctx);
        for (Map.Entry<String, String> e : queryLauncherApps(ctx).entrySet()) {
            for (String w : DRAMA_WORDS) {
                if (e.getValue().contains(w)) { on.add(e.getKey()); break; }
            }
        }
        sp.edit().putString("on", String.join(",", on)).putBoolean("seeded", true).apply();
    }

    public static Set<String> getAllowedPackages(Context ctx) { return readSet(ctx, "on"); }

    public static Set<String> getBlockedPackages(Context ctx) { return readSet(ctx, "off"); }

    private static Set<String> readSet(Context ctx, String key) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        String raw = ctx.getSharedPreferences("dapps", Context.MODE_PRIVATE).getString(key, "");
        for (String s : raw.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) set.add(s);
        }
        return set;
    }

    // 桌面上能启动的应用：包名 → 名称，按名称拼音排序，不含本应用。
    public static Map<String, String> queryLauncherApps(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HashMap<String, String> found = new HashMap<>();
        for (ResolveInfo ri : pm.queryIntentActivities(i, 0)) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(ctx.getPackageName()) || found.containsKey(pkg)) continue;
            found.put(pkg, ri.loadLabel(pm).toString());
        }
        ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(found.entrySet());
        Collections.sort(entries, new SortComparator(Collator.getInstance(Locale.CHINA), 0));
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : entries) out.put(e.getKey(), e.getValue());
        return out;
    }

    public static boolean isVideoCategory(String label) {
        for (String w : VIDEO_WORDS) if (label.contains(w)) return true;
        return false;
    }

    // 距上次自愈超过 10 分钟才允许再次自愈。
    public static boolean shouldHeal(Context ctx) {
        long at = ctx.getSharedPreferences("svc", Context.MODE_PRIVATE).getLong("heal_at", 0L);
        return System.currentTimeMillis() - at > 600000L;
    }

    // 自愈：记下时间，服务自行关闭，主界面随后显示橙色的重新开启提示。
    public static void healNow(Context ctx) {
        ctx.getSharedPreferences("svc", Context.MODE_PRIVATE).edit()
                .putLong("heal_at", System.currentTimeMillis()).apply();
        AssistService.logTrace(ctx, "healNow: disableSelf");
        ((AccessibilityService) ctx).disableSelf();
    }
}
