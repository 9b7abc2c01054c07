/*
 * Handles the result broadcast for a PackageInstaller session. The status extra picks one of three
 * branches. When user confirmation is pending, the system's confirm intent is started from
 * UpdateAssistant's top activity if one exists, and it is also posted as a notification. On
 * success, and on any other status, notification 2011 is cancelled and a toast is shown. Each
 * risky step is wrapped, so a failure is logged and does not escape onReceive.
 */
package com.pelrerix.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

/**
 * 接收 PackageInstaller 提交安装后的状态回执：
 * <ul>
 *   <li>安装成功 → 取消更新通知并提示安装成功；</li>
 *   <li>需要用户确认 → 优先由前台 Activity 拉起安装确认页，并补发安装确认通知兜底；</li>
 *   <li>其他失败 → 取消更新通知并提示具体失败原因。</li>
 * </ul>
 */
public class InstallStatusReceiver extends BroadcastReceiver {

    @Override public final void onReceive(Context ctx, Intent intent) {
        // -999 is used when the extra is missing; it matches neither status checked below, so it
        // falls to the last branch and reads 代码 -999 when no message comes with it.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String statusMsg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.e("AssistUpdate", "install status=" + status + " msg=" + statusMsg);
        try {
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // If the extra holds no intent, nothing is started or posted, and the broadcast is
                // only logged.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // NEW_TASK lets the confirm screen start in its own task; it is added once,
                    // before both the direct start and the notification, which share this same
                    // intent object.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 0) 有前台 Activity 时直接由它拉起安装确认页。
                    Context appCtx = ctx.getApplicationContext();
                    // getTopActivity can return null, and then only the notification path runs.
                    Activity top = UpdateAssistant.getTopActivity();
                    boolean launched = false;
                    if (top != null) {
                        try {
                            top.startActivity(confirm);
                            launched = true;
                            Log.i("AssistUpdate", "安装确认页：前台 Activity 拉起成功");
                        } catch (Throwable e) {
                            Log.w("AssistUpdate", "安装确认页：前台拉起失败，改通知兜底", e);
                        }
                    }
                    // 1) 一律补一条安装确认通知：前台已拉起也挂着当备份，
                    //    前台拉起失败或无前台 Activity 时用户仍能在通知栏点开完成安装。
                    try {
                        UpdateAssistant.showInstallNotification(appCtx, confirm);
                    } catch (Throwable e) {
                        Log.w("AssistUpdate", "安装确认通知失败", e);
                    }
                    if (!launched) {
                        Log.i("AssistUpdate", "安装确认页：无前台 Activity，已发通知兜底");
                    }
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                try {
                    NotificationManager nm = (NotificationManager) ctx.getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // The success and failure branches cancel the same id. nm may be null, and any
                    // throw here is swallowed so the toast still shows.
                    if (nm != null) nm.cancel(2011);
                } catch (Throwable ignored) { }
                Toast.makeText(ctx, "新版本安装成功", Toast.LENGTH_LONG).show();
            } else {
                try {
                    NotificationManager nm = (NotificationManager) ctx.getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(2011);
                } catch (Throwable ignored) { }
                String reason = statusMsg != null ? statusMsg : ("代码 " + status);
                Toast.makeText(ctx, "安装未完成：" + reason + "。可改用「用浏览器下载」兜底。", Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {
            Log.e("AssistUpdate", "安装回执处理失败", t);
        }
    }

}
