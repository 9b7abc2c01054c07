package com.pelrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * One Runnable type serves several jobs. kind picks the branch, and each branch casts target and
 * payload to whatever its sender passed in.
 */
public final class DispatchTask implements Runnable {
    // 0 = 弹出应用列表, 1 = 安装失败提示, 2 = 兜底安装, 3 = 下载失败, 4 = 更新弹窗文案, 5 = 检查更新, 6 = 开始下载更新, 7 = 唤醒 ping, 其他 = 同步我的统计
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The two constructors differ only in argument order. A Serializable payload, such as an
     * Exception or an ArrayList, binds to this overload as (target, payload).
     */
    public DispatchTask(Object t, Serializable p, int k) {
        this.kind = k; this.target = t; this.payload = p;
    }

    public DispatchTask(Object p, Object t, int k) {
        this.kind = k; this.payload = p; this.target = t;
    }

    @Override
    public void run() {
        switch (kind) {
            // The loading dialog is dismissed first so it closes even when the page is already
            // gone and no list is shown.
            case 0: {
                AppListLoader c = (AppListLoader) target;
                try { c.dialog.dismiss(); } catch (Throwable ignored) {}
                if (c.context instanceof Activity) {
                    Activity act = (Activity) c.context;
                    // 避免在已销毁/退出的页面弹出列表
                    if (act.isFinishing() || act.isDestroyed()) return;
                }
                List<AppEntry> list = (List<AppEntry>) payload;
                // An empty list shows no picker but still fires the dismiss callback with a null
                // dialog, so the caller's cleanup runs anyway.
                if (list.isEmpty()) {
                    if (c.dismissListener != null) {
                        try { c.dismissListener.onDismiss(null); } catch (Throwable ignored) {}
                    }
                    return;
                }
                try {
                    Dialog d = DramaAppUtils.buildAppPickerDialog(c.context, c.onDone, list);
                    if (d != null && c.dismissListener != null) {
                        d.setOnDismissListener(c.dismissListener);
                    }
                } catch (Throwable t) {
                    Log.w("AppPicker", "showList failed: " + t);
                    // 弹窗构建失败时也通知关闭回调
                    if (c.dismissListener != null) {
                        try { c.dismissListener.onDismiss(null); } catch (Throwable ignored) {}
                    }
                }
                break;
            }
            // This is posted from kind 2's failure path. target is that kind-2 task, and its
            // target is the UpdateWorker whose payload holds the progress dialog.
            case 1: {
                DispatchTask outer = (DispatchTask) target;
                UpdateWorker worker = (UpdateWorker) outer.target;
                try { ((AlertDialog) worker.payload).dismiss(); } catch (Exception ignored) {}
                Exception err = (Exception) payload;
                UpdateAssistant.showUpdateFailure(worker.context, "拉起安装失败："
                        + (err.getMessage() == null ? err.getClass().getSimpleName() : err.getMessage())
                        + "\n\n常见原因：未允许「安装未知应用」。\n到 设置→应用管理→短剧声控助手→安装未知应用 改为允许后重试。", worker.url);
                break;
            }
            // A failure is reported back through the worker's Handler as a kind 1 task, not shown
            // here.
            case 2: {
                UpdateWorker worker = (UpdateWorker) target;
                try {
                    UpdateAssistant.publishToDownloads(worker.context, (File) payload);
                    ((Handler) worker.target).postDelayed(new ActivityDelayedTask(worker, 4), 30000L);
                } catch (Exception e2) {
                    Log.e("AssistUpdate", "兜底安装也失败", e2);
                    ((Handler) worker.target).post(new DispatchTask(this, e2, 1));
                }
                break;
            }
            case 3: {
                UpdateWorker worker = (UpdateWorker) target;
                try { ((AlertDialog) worker.payload).dismiss(); } catch (Exception ignored) {}
                UpdateAssistant.showUpdateFailure(worker.context, "下载失败：" + payload, worker.url);
                break;
            }
            // Here target carries the text and payload carries the dialog, the reverse of the
            // other kinds.
            case 4: {
                try {
                    ((AlertDialog) payload).setMessage((String) target);
                } catch (Exception ignored) {}
                break;
            }
            // This branch fetches over the network and may sleep 1.5 s, so it belongs off the main
            // thread. UI work is posted to the main looper.
            case 5: {
                Context ctx = (Context) payload;
                MainActivityHolder callback = (MainActivityHolder) target;
                String currentName = null;
                boolean hasUpdate = false;
                String msg;
                try {
                    // 拉取版本信息，首次失败间隔 1.5 秒再试一次
                    String body = null;
                    Exception lastError = null;
                    // There are at most two attempts. The loop stops once body is non-null, and
                    // the sleep only follows the first failure.
                    for (int attempt = 0; attempt < 2 && body == null; attempt++) {
                        try {
                            body = UpdateAssistant.httpGet("https://updates.example/duanju/version.json");
                        } catch (Exception e) {
                            lastError = e;
                            if (attempt == 0) {
                                try { Thread.sleep(1500L); } catch (InterruptedException ignored) {}
                            }
                        }
                    }
                    if (body == null) {
                        // After two failures the last exception is rethrown and becomes the
                        // "检查失败：" message below.
                        throw lastError == null ? new Exception("检查失败") : lastError;
                    }
                    int latestCode = UpdateAssistant.parseVersionCode(body);
                    String apkUrl = UpdateAssistant.pickApkUrl(body);
                    String note = UpdateAssistant.extractJsonString(body, "note");
                    String latestName = UpdateAssistant.extractJsonString(body, "versionName");
                    int currentCode = UpdateAssistant.getVersionCode(ctx);
                    try {
                        currentName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {}
                    // An update needs both a higher code and an apk URL. Without a URL it is
                    // treated as up to date and the saved info is cleared.
                    if (latestCode > currentCode && apkUrl != null) {
                        hasUpdate = true;
                        msg = "发现新版本 " + (latestName == null ? String.valueOf(latestCode) : latestName)
                                + "（当前 " + (currentName == null ? String.valueOf(currentCode) : currentName) + "）";
                        // Saved update info is left untouched while a download is running.
                        if (!UpdateAssistant.downloadInProgress) {
                            UpdateAssistant.saveUpdateInfo(latestCode, ctx, latestName, note, apkUrl);
                        }
                        boolean show = true;
                        // A null callback marks an automatic check. Manual checks always show the
                        // prompt.
                        if (callback == null) {
                            if (UpdateAssistant.updateRunning || UpdateAssistant.downloadInProgress) {
                                show = false;
                            } else {
                                // 自动检查：同一版本的提示被关闭后 10 分钟内不再弹出
                                try {
                                    long dismissedAt = ctx.getApplicationContext().getSharedPreferences("upd", Context.MODE_PRIVATE)
                                            .getLong("dismiss_" + latestCode, 0L);
                                    // For example, a prompt dismissed at time T shows again only
                                    // once 600000 ms (10 min) have passed. A stored 0 means it was
                                    // never dismissed.
                                    if (dismissedAt > 0L && System.currentTimeMillis() - dismissedAt < 600000L) {
                                        show = false;
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                        if (show) {
                            new Handler(Looper.getMainLooper()).post(new UpdateDialogRunnable(this, apkUrl, note, msg, latestCode));
                        }
                    } else {
                        msg = "已是最新版本（" + (currentName == null ? String.valueOf(currentCode) : currentName) + "）";
                        UpdateAssistant.clearUpdateInfo(ctx);
                    }
                } catch (Exception e) {
                    msg = "检查失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                }
                // Only manual checks get a result. Automatic ones surface solely through the
                // prompt. 「已是最新版本」 is shown only for that result, not after a failure.
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new UpdateStatusRunnable(this, !msg.startsWith("已是最新版本"), msg));
                }
                break;
            }
            case 6: {
                MainActivity main = (MainActivity) target;
                // The download starts only while the activity is resumed and alive.
                if (main.resumed && !main.isFinishing() && !main.isDestroyed()) {
                    UpdateAssistant.startUpdateDownload(main, (String) payload);
                }
                break;
            }
            case 7: {
                Context ctx = (Context) target;
                try {
                    // 把触发原因（boot/tick）编进唤醒 ping
                    String w = "boot".equals(payload) ? "boot" : "tick";
                    StatReporter.pingUrl("https://stat.example/duanju-stat?t=wake&did="
                            + StatReporter.getDeviceId(ctx) + "&v=" + UpdateAssistant.getVersionCode(ctx) + "&w=" + w);
                } catch (Throwable ignored) {}
                break;
            }
            default: {
                // 同步我的统计：拉取累计次数(t)与今日次数(d)写入本机 stat，再同步活动数据；结束后回调 done
                Context ctx = (Context) payload;
                Runnable done = (Runnable) target;
                try {
                    int total;
                    int today;
                    String body = UpdateAssistant.httpGet("https://stat.example/duanju-stat?t=mytotal&did="
                            + StatReporter.getDeviceId(ctx));
                    // A null reply counts as zero for both values, which skips the local write
                    // below.
                    if (body == null) {
                        total = 0;
                        today = 0;
                    } else {
                        body = body.trim();
                        if (body.startsWith("{")) {
                            total = StatReporter.parseIntField(body, "\"t\"");
                            today = StatReporter.parseIntField(body, "\"d\"");
                        } else {
                            // 兼容旧服务端：纯数字体
                            try {
                                total = Integer.parseInt(body);
                                today = 0;
                            } catch (Exception ignored) {
                                total = 0;
                                today = 0;
                            }
                        }
                    }
                    // Nothing is written when both counts are zero, so an empty or unparsable
                    // reply never resets stored totals.
                    if (total > 0 || today > 0) {
                        SharedPreferences sp = ctx.getSharedPreferences("stat", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        boolean changed = true;
                        // 总数 = 服务端次数 + 本机 swipe_ok
                        int newTotal = total + sp.getInt("swipe_ok", 0);
                        if (newTotal != sp.getInt("swipe_ok_total", 0)) {
                            ed.putInt("swipe_ok_total", newTotal);
                        } else {
                            changed = false;
                        }
                        String dayKey = StatReporter.todayKey();
                        // 今日次数只在比本机当天记录大时更新
                        int localToday = dayKey.equals(sp.getString("ok_day_key", ""))
                                ? sp.getInt("ok_day_count", 0) : 0;
                        // The editor is applied at most once. If neither the total nor the day
                        // count changed, nothing is applied.
                        if (today > localToday) {
                            ed.putInt("ok_day_count", today);
                            ed.putString("ok_day_key", dayKey);
                            ed.apply();
                        } else if (changed) {
                            ed.apply();
                        }
                    }
                    String acts = UpdateAssistant.httpGet("https://stat.example/duanju-stat?t=myacts&did="
                            + StatReporter.getDeviceId(ctx));
                    if (acts != null && acts.trim().startsWith("{")) {
                        StatReporter.saveMyActs(ctx, acts.trim());
                    }
                } catch (Exception ignored) {
                } finally {
                    // done is posted from finally, so the caller is always told on the main
                    // thread, even after a failure.
                    if (done != null) {
                        new Handler(Looper.getMainLooper()).post(done);
                    }
                }
                break;
            }
        }
    }
}
