package com.pelrerix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Builds the app list off the main thread. The list goes back through handler as a kind 0
 * DispatchTask, which closes dialog and shows the picker.
 */
public final class AppListLoader implements Runnable {
    /** 后台加载可选应用列表，完成后交主线程弹出选择框 */
    public final Context                          context;
    public final Handler                          handler;
    public final AlertDialog                      dialog;
    public final DialogInterface.OnDismissListener dismissListener;
    public final Runnable                         onDone;

    public AppListLoader(Context ctx, Handler h, AlertDialog d, AppsDismissListener dl, Runnable od) {
        this.context = ctx; this.handler = h; this.dialog = d; this.dismissListener = dl; this.onDone = od;
    }

    @Override public void run() {
        Context ctx = context;
        ArrayList<AppEntry> list = new ArrayList<>();
        try {
            // Seeding runs before the allowlist is read, so the read already includes it.
            DramaAppUtils.seedDefaultAllowlistByName(ctx);
            Set<String> allowed = DramaAppUtils.getAllowedPackages(ctx);
            for (Map.Entry<String, String> e : DramaAppUtils.queryLauncherApps(ctx).entrySet()) {
                String pkg = e.getKey(), label = e.getValue();
                boolean isDefaultApp = allowed.contains(pkg);
                boolean isVideo = DramaAppUtils.isVideoCategory(label);
                boolean isNonVideo = !isDefaultApp && !isVideo;
                // Group 0 is allowlisted, 1 is video category and 2 is everything else. The
                // allowlist wins over the video check.
                int group = isDefaultApp ? 0 : (isVideo ? 1 : 2);
                list.add(new AppEntry(pkg, label, group, isNonVideo, isDefaultApp));
            }
        } catch (Throwable ignored) { list = new ArrayList<>(); }
        handler.post(new DispatchTask(this, list, 0));
    }
}
