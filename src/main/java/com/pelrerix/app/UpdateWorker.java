package com.pelrerix.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UpdateWorker implements Runnable {
    public final int kind;
    public final Context context;
    public final Object payload;
    public final Object target;
    public final String url;

    public UpdateWorker(Context ctx, AlertDialog pd, Handler ui, String u) {
        this.kind = 0;
        this.context = ctx;
        this.payload = pd;
        this.target = ui;
        this.url = u;
    }

    public UpdateWorker(UpdateCheckReceiver r, Context ctx, String action, BroadcastReceiver.PendingResult pending) {
        this.kind = 1;
        this.target = r;
        this.context = ctx;
        this.url = action;
        this.payload = pending;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AlertDialog dialog = (AlertDialog) this.payload;
                Handler handler = (Handler) this.target;
                Context ctx = this.context;
                File file = new File(ctx.getCacheDir(), "lianbo-update.apk");
                try {
                    handler.post(new DispatchTask((Object) dialog, (Object) "\u8fde\u63a5\u670d\u52a1\u5668\u2026", 4));
                    HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(30000);
                    long total = connection.getContentLength();
                    InputStream in;
                    try { in = connection.getInputStream(); } catch (Exception e) { connection.disconnect(); throw e; }
                    FileOutputStream out = new FileOutputStream(file);
                    long downloaded = 0L;
                    try {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            downloaded += read;
                            // refuse responses larger than 150 MB
                            if (downloaded > 157286400L) {
                                throw new Exception("\u670d\u52a1\u5668\u8fd4\u56de\u7684\u5185\u5bb9\u5f02\u5e38\u8fc7\u5927\uff08\u5df2\u4e0b "
                                        + UpdateAssistant.fmtBytes(downloaded) + "\uff0c\u4e0a\u9650 "
                                        + UpdateAssistant.fmtBytes(157286400L) + "\uff09");
                            }
                            String progress = "\u5df2\u4e0b\u8f7d " + UpdateAssistant.fmtBytes(downloaded)
                                    + (total > 0L ? " / " + UpdateAssistant.fmtBytes(total) : "");
                            handler.post(new DispatchTask((Object) dialog, (Object) progress, 4));
                        }
                        out.flush();
                    } finally {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                        connection.disconnect();
                    }
                    if (total > 0L && downloaded != total) {
                        throw new Exception("\u4e0b\u8f7d\u4e0d\u5b8c\u6574\uff08" + UpdateAssistant.fmtBytes(downloaded)
                                + " / " + UpdateAssistant.fmtBytes(total)
                                + "\uff09\uff0c\u7f51\u7edc\u4e2d\u65ad\u4e86\uff0c\u8bf7\u91cd\u8bd5");
                    }
                    // a valid package is at least 10 KB and starts with the ZIP header "PK" (80, 75)
                    boolean valid = false;
                    if (file.exists() && file.length() >= 10240L) {
                        FileInputStream check = null;
                        try {
                            check = new FileInputStream(file);
                            int first = check.read();
                            int second = check.read();
                            valid = first == 80 && second == 75;
                        } catch (Exception ignored) {
                        } finally {
                            if (check != null) {
                                try {
                                    check.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    if (!valid) {
                        throw new Exception("\u4e0b\u8f7d\u5185\u5bb9\u4e0d\u662f\u6709\u6548\u7684\u5b89\u88c5\u5305");
                    }
                    handler.post(new DispatchTask((Object) dialog, (Object) "\u6b63\u5728\u62c9\u8d77\u5b89\u88c5\u2026", 4));
                    try {
                        UpdateAssistant.performSessionInstall(ctx, file);
                        try {
                            file.delete();
                        } catch (Throwable ignored) {
                        }
                        handler.post(new DispatchTask((Object) dialog,
                                (Object) "\u5df2\u63d0\u4ea4\u7cfb\u7edf\u5b89\u88c5\uff0c\u8bf7\u5728\u5f39\u51fa\u7684\u5b89\u88c5\u9875\u70b9\u3010\u5b89\u88c5\u3011\u786e\u8ba4\u3002",
                                4));
                        handler.postDelayed(new ActivityDelayedTask(this, 4), 30000L);
                    } catch (Exception installError) {
                        // fall back to installing through ACTION_VIEW
                        Log.e("AssistUpdate",
                                "PackageInstaller \u4f1a\u8bdd\u5931\u8d25\uff0c\u9000\u56de ACTION_VIEW \u515c\u5e95",
                                installError);
                        new Thread(new DispatchTask(this, file, 2)).start();
                    }
                } catch (Exception e) {
                    Log.e("AssistUpdate", "\u66f4\u65b0\u8fc7\u7a0b\u5931\u8d25", e);
                    try {
                        file.delete();
                    } catch (Throwable ignored) {
                    }
                    String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    handler.post(new DispatchTask(this, message, 3));
                }
                return;
            }
            default:
                try {
                    Context ctx = this.context;
                    String reason = Intent.ACTION_BOOT_COMPLETED.equals(this.url) ? "boot" : "tick";
                    new Thread(new DispatchTask(reason, ctx, 7), "wake-report").start();
                } catch (Throwable ignored) {
                }
                try {
                    Context ctx = this.context;
                    if (UpdateAssistant.shouldCheckNow(ctx, true)) {
                        UpdateAssistant.checkForUpdate(ctx);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Context ctx = this.context;
                    Context appCtx = ctx.getApplicationContext();
                    if (!NoticeManager.ready) {
                        NoticeManager.ready = true;
                        try {
                            NoticeManager.fetchNotices(appCtx, false);
                        } finally {
                            NoticeManager.ready = false;
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    UpdateCheckReceiver.scheduleCheck(this.context, 1800000L);
                } catch (Throwable ignored) {
                }
                ((BroadcastReceiver.PendingResult) this.payload).finish();
                return;
        }
    }
}
