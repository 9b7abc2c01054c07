package com.pelrerix.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public final class LaunchUpdateRunnable implements Runnable {
    public final int code;
    public final Context context;
    public final String url;

    public LaunchUpdateRunnable(int code, Context ctx, String url) {
        this.context = ctx;
        this.code = code;
        this.url = url;
    }

    @Override
    public final void run() {
        UpdateAssistant.snoozeCard(context, code);

        Context app = context.getApplicationContext();
        if (url != null && !url.isEmpty()) {
            try { app.getSharedPreferences("upd", Context.MODE_PRIVATE).edit().putString("pending_update_url", url).apply(); } catch (Throwable ignored) {}
            Intent it = new Intent(app, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.putExtra("auto_update_now", true);
            try {
                app.startActivity(it);
            } catch (Throwable e) {
                Log.e("AssistUpdate", "从覆盖卡片拉起 App 失败，改用浏览器下载", e);
                try {
                    Toast.makeText(app, "已改用浏览器下载，下载完成后点通知安装", Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) { }
                UpdateAssistant.openInBrowser(app, url);
            }
        }
    }
}
