/*
 * Builds a stat URL with query parameters k, did, pkg, tr and v in that order and passes it to
 * StatReporter.pingUrl.
 */
package com.pelrerix.app;

import android.content.Context;

import java.net.URLEncoder;

// 上报一条统计请求：k 为上报内容，pkg 只发包名哈希的前 8 位（无包名时为 unknown），附设备 id、触发码与版本号。
public final class StatUploadTask implements Runnable {

    public final String trigger;

    public final Context context;
    public final String pkg;
    public final int code;
    public StatUploadTask(int code, Context ctx, String trigger, String pkg) { this.trigger = trigger; this.context = ctx; this.pkg = pkg; this.code = code; }

    @Override public void run() {
        StringBuilder sb = new StringBuilder("https://stat-server.example/stat?t=swlog&k=");
        String encPkg = "";
        // A null trigger becomes an empty string, and if URL encoding fails k is sent empty.
        String k = trigger == null ? "" : trigger;
        String encKey = "";
        try {
            encKey = URLEncoder.encode(k, "utf-8");
        } catch (Exception ignored) {}
        sb.append(encKey).append("&did=").append(StatReporter.getDeviceId(context)).append("&pkg=");
        String pkgTag;
        // A null, empty or "?" package is sent as unknown. Otherwise only the first 8 characters
        // of its StatReporter.sha256Hex value are sent.
        if (pkg != null && !pkg.isEmpty() && !"?".equals(pkg)) {
            pkgTag = StatReporter.sha256Hex(pkg).substring(0, 8);
        } else {
            pkgTag = "unknown";
        }
        try {
            encPkg = URLEncoder.encode(pkgTag == null ? "" : pkgTag, "utf-8");
        } catch (Exception ignored) {}
        // The device id and version code are appended without URL encoding; for example, code 3
        // gives &tr=3.
        StatReporter.pingUrl(sb.append(encPkg).append("&tr=").append(code).append("&v=").append(UpdateAssistant.getVersionCode(context)).toString());
    }
}
