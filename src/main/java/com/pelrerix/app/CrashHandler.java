/*
 * Saves a crash report for any uncaught exception once installed as the process default handler,
 * tries to upload it, and then passes the exception to whichever handler was in place before. On a
 * crash, the report (version, device, thread name and a truncated stack trace) is written
 * synchronously to the "crash" preferences under last with pending set, and one upload with
 * 3-second timeouts is attempted. reportCrash sends that saved report as a GET query, drops
 * repeats of the same signature within five minutes, and honours a stats switch in the "svc"
 * preferences. install and uploadPendingCrash resend a still-pending report on a background
 * thread, so a report that failed at crash time goes out on a later call. appContext must be set
 * by install before a crash, or nothing is saved.
 */
package com.pelrerix.app;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Volatile, and set only after the default handler was replaced, so a second install does not
     * wrap this handler around itself; if registration throws, it stays false and the next install
     * tries again.
     */
    public static volatile boolean installed = false;
    public static Context appContext;
    /**
     * Default handler present at install time, possibly null; it gets every exception after the
     * report work so earlier handling still runs.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previousHandler = previous;
    }

    /** 安装带网络上报能力的处理器 */
    public static void install(final Context context) {
        // Repeat calls skip registration and only retry a pending upload.
        if (installed) {
            // 已安装：补发未上报的崩溃
            uploadPendingCrash(context.getApplicationContext());
            return;
        }
        try {
            // The application context is stored rather than the caller's, since this static field
            // outlives any single activity.
            appContext = context.getApplicationContext();
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(prev));
            installed = true;
        } catch (Throwable ignore) {}
        uploadPendingCrash(context.getApplicationContext());
    }

    /** 后台续传：有未上报的崩溃就补发一次（静默，失败下次再补） */
    public static void uploadPendingCrash(final Context appCtx) {
        try {
            android.content.SharedPreferences sp = appCtx.getSharedPreferences("crash", Context.MODE_PRIVATE);
            // Without the pending flag no thread is started at all.
            if (!sp.getBoolean("pending", false)) return;
            new Thread(new Runnable() { public void run() {
                // Runs on its own thread because reportCrash performs network I/O; 3000 ms applies
                // to connect and to read separately.
                reportCrash(appCtx, 3000);
            }}).start();
        } catch (Throwable ignore) {}
    }

    /**
     * Builds "ver=", "dev=" and "thread=" lines, then the stack trace cut to MAX_ST_CHARS
     * characters (a 4000-char trace keeps its first 1500). Each section has its own try, so a
     * failure in one still leaves the others in the report.
     */
    public static String buildReport(Context c, Thread t, Throwable e) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("ver=");
            // If the package lookup throws, "?" is written as the version.
            try { sb.append(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName); }
            catch (Throwable ig) { sb.append("?"); }
            sb.append('\n')
                    .append("dev=").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                    .append(" Android ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n")
                    .append("thread=").append(t != null ? t.getName() : "?").append('\n');
        } catch (Throwable ignore) {}
        try {
            StringWriter sw = new StringWriter();
            // A null throwable throws here and is caught, leaving a report with no trace.
            e.printStackTrace(new PrintWriter(sw));
            String st = sw.toString();
            sb.append(st.length() > MAX_ST_CHARS ? st.substring(0, MAX_ST_CHARS) : st);
        } catch (Throwable ignore) {}
        return sb.toString();
    }

    /** 上报 SharedPreferences 中保存的崩溃堆栈；5 分钟内同一崩溃签名只上报一次 */
    public static void reportCrash(Context appCtx, int timeoutMs) {
        try {
            android.content.SharedPreferences sp = appCtx.getSharedPreferences("crash", Context.MODE_PRIVATE);
            String st = sp.getString("last", null);
            // Nothing saved, so pending is cleared to stop further retries.
            if (st == null || st.isEmpty()) {
                sp.edit().putBoolean("pending", false).apply();
                return;
            }
            String sig = "";
            try {
                // The signature is the first trimmed line containing "Exception" or "Error",
                // capped at 120 characters; for a trace starting "java.lang.NullPointerException:
                // x" that whole line is used. With no such line it stays empty and throttling
                // never applies.
                for (String ln : st.split("\n")) {
                    String t = ln.trim();
                    if (t.contains("Exception") || t.contains("Error")) { sig = t.substring(0, Math.min(120, t.length())); break; }
                }
            } catch (Throwable ig) {}
            String lastSig = sp.getString("sig", "");
            long lastSigAt = sp.getLong("sig_at", 0);
            long now = System.currentTimeMillis();
            // Same signature as the last successful upload within 300000 ms (five minutes) is
            // dropped and pending cleared: uploaded at T, the same crash at T+120 s is skipped, at
            // T+301 s it is sent.
            if (sig != null && !sig.isEmpty() && sig.equals(lastSig) && (now - lastSigAt) < 300000L) {
                sp.edit().putBoolean("pending", false).apply();
                return;
            }
            try {
                // 统计开关关闭时不上报
                if (!appCtx.getSharedPreferences("svc", Context.MODE_PRIVATE).getBoolean("stat_on", true)) { return; }
            } catch (Throwable ig) { return; }
            // All data travels in the query string: t=crash, did (device id from StatReporter), v
            // (versionCode), vn (versionName) and st (the full report), each text value
            // URL-encoded.
            StringBuilder sb = new StringBuilder()
                    .append("https://stats.service.example/duanju-stat")
                    .append("?t=crash&did=").append(URLEncoder.encode(StatReporter.getDeviceId(appCtx), "utf-8"))
                    .append("&v=");
            int vc = 0;
            // versionCode is sent as 0 when the lookup fails.
            try { vc = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).versionCode; } catch (Throwable ig) {}
            sb.append(vc).append("&vn=");
            String vn = "?";
            try { vn = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).versionName; } catch (Throwable ig) {}
            sb.append(URLEncoder.encode(vn, "utf-8"))
                    .append("&st=").append(URLEncoder.encode(st, "utf-8"));
            HttpURLConnection cn = null;
            try {
                cn = (HttpURLConnection) new URL(sb.toString()).openConnection();
                cn.setConnectTimeout(timeoutMs);
                cn.setReadTimeout(timeoutMs);
                // Opening and closing the stream sends the request and ignores the body; a status
                // of 400 or above makes getInputStream throw, which counts as a failure.
                cn.getInputStream().close();
                // 发送成功才清掉待传证据，并记录签名与时间（限流用）
                sp.edit().putBoolean("pending", false).putString("sig", sig).putLong("sig_at", System.currentTimeMillis()).apply();
            } catch (Throwable ignore) {
                // 发送失败：证据保留，下次启动再传
            } finally {
                // Releases the connection on both success and failure.
                if (cn != null) cn.disconnect();
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            Context c = appContext;
            // Without install having run, appContext is null and the crash is only forwarded.
            if (c != null) {
                // 第一件事：堆栈落盘（同步 commit，进程马上死）
                try {
                    android.content.SharedPreferences sp = c.getSharedPreferences("crash", Context.MODE_PRIVATE);
                    sp.edit().putString("last", buildReport(c, t, e)).putBoolean("pending", true).commit();
                } catch (Throwable ig) {}
                // 第二件事：尽力直传一次（3 秒上限，失败靠下次启动续传）
                reportCrash(c, 3000);
            }
        } catch (Throwable ignore) {}
        // Forwarding happens whether or not saving or uploading worked; exceptions from the
        // previous handler are swallowed.
        if (previousHandler != null) {
            try { previousHandler.uncaughtException(t, e); } catch (Throwable ig) {}
        }
    }

    /**
     * Caps the trace so the st query value stays bounded.
     */
    private static final int MAX_ST_CHARS = 1500;
}
