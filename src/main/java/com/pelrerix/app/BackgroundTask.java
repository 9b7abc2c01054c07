package com.pelrerix.app;

import android.content.Context;

import java.util.ArrayList;

// 后台小任务：0 上报开始下载，4 重新读取识别规则并重扫视频类应用，5 扫描视频类应用。
public final class BackgroundTask implements Runnable {
    public final Context context;
    public final int kind;

    public BackgroundTask(Context ctx, int kind) { this.context = ctx; this.kind = kind; }

    @Override public void run() {
        switch (kind) {
            case 0:
                StatReporter.sendEventAsync(0, context, "dl", "");
                break;
            case 4:
                try { ReminderUtils.getConfig(context); } catch (Throwable ignored) {}
                VideoAppCache.startScan(context.getApplicationContext());
                break;
            case 5:
                try {
                    ArrayList list = VideoAppCache.scanVideoApps(context);
                    VideoAppCache.saveAppList(context, list);
                    VideoAppCache.cachedApps = list;
                    // The live service picks up the new list.
                    AssistService s = AssistService.instance;
                    if (s != null) s.reloadApps();
                } catch (Throwable ignored) {
                } finally {
                    // Nothing else clears it; a stuck flag would stop every later scan.
                    VideoAppCache.scanning = false;
                }
                break;
        }
    }
}
