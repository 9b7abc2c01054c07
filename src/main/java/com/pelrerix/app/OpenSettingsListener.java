package com.pelrerix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

// 对话框按钮：kind 2 打开本应用的「安装未知应用」设置页。
public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Context context;

    public OpenSettingsListener(Context appCtx, int kind) { this.context = appCtx; this.kind = kind; }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The context is the application context, so the activity needs a new task.
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
