package com.pelrerix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// 使用统计：设备 id、本机计数、心跳与事件上报。
public abstract class StatReporter extends DateFormats {

    public static String getDeviceId(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("stat", Context.MODE_PRIVATE);
        String did = sp.getString("did", "");
        if (did.isEmpty()) {
            did = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp.edit().putString("did", did).apply();
        }
        return did;
    }

    // 发一次 GET，结果与错误都忽略
    public static void pingUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            try {
                conn.getInputStream().close();
            } finally {
                conn.disconnect();
            }
        } catch (Throwable ignored) {}
    }

    public static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("utf-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // 取 JSON 里 "key": 数字 的值，取不到为 0
    public static int parseIntField(String json, String quotedKey) {
        int i = json.indexOf(quotedKey);
        if (i < 0) return 0;
        int c = json.indexOf(':', i + quotedKey.length());
        if (c < 0) return 0;
        int e = c + 1;
        while (e < json.length() && (json.charAt(e) == ' ' || json.charAt(e) == '-' || Character.isDigit(json.charAt(e)))) e++;
        try { return Integer.parseInt(json.substring(c + 1, e).trim()); } catch (Exception ex) { return 0; }
    }

    public static String todayKey() {
        synchronized (dayFormat) { return dayFormat.format(new Date()); }
    }

    public static void saveMyActs(Context ctx, String json) {
        ctx.getSharedPreferences("stat", Context.MODE_PRIVATE).edit().putString("myacts", json).apply();
    }

    public static String getAppLabel(Context ctx, String pkg) {
        try {
            return String.valueOf(ctx.getPackageManager().getApplicationLabel(
                    ctx.getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Throwable t) {
            return "";
        }
    }

    // 公告定向用的本机代码
    public static String getAssistNoticeCode(Context ctx) {
        return getDeviceId(ctx);
    }

    // 没翻过去的页面只记在本机：每个标签一个计数，只留次数最多的 20 个
    public static void recordMiss(Context ctx, String label) {
        SharedPreferences sp = ctx.getSharedPreferences("miss", Context.MODE_PRIVATE);
        HashMap<String, Long> counts = new HashMap<>();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (e.getValue() instanceof Integer) counts.put(e.getKey(), (long) (Integer) e.getValue());
        }
        String key = label == null ? "" : label;
        counts.put(key, (counts.containsKey(key) ? counts.get(key) : 0L) + 1);
        ArrayList<String> keys = new ArrayList<>(counts.keySet());
        Collections.sort(keys, new SortComparator(counts, 1));
        SharedPreferences.Editor ed = sp.edit().clear();
        for (int i = 0; i < keys.size() && i < 20; i++) ed.putInt(keys.get(i), (int) (long) counts.get(keys.get(i)));
        ed.apply();
    }

    public static void sendEventAsync(int code, Context ctx, String key, String pkg) {
        new Thread(new StatUploadTask(code, ctx, key, pkg)).start();
    }

    // 本机记一次成功动作（累计与今日），再在后台发心跳
    public static void recordAction(Context ctx, String label) {
        SharedPreferences sp = ctx.getSharedPreferences("stat", Context.MODE_PRIVATE);
        String day = todayKey();
        int today = day.equals(sp.getString("ok_day_key", "")) ? sp.getInt("ok_day_count", 0) : 0;
        sp.edit().putInt("swipe_ok_total", sp.getInt("swipe_ok_total", 0) + 1)
                .putString("ok_day_key", day).putInt("ok_day_count", today + 1).apply();
        new Thread(new QuietInvokeTask(ctx, 1)).start();
    }

    // 心跳把 n 次动作报给服务端；发不出去时记进未上报的 swipe_ok，同步时再加回总数
    public static void sendHeartbeat(Context ctx, int n) {
        try {
            UpdateAssistant.httpGet("https://stat.example/duanju-stat?t=hb&did=" + getDeviceId(ctx) + "&n=" + n);
        } catch (Exception e) {
            SharedPreferences sp = ctx.getSharedPreferences("stat", Context.MODE_PRIVATE);
            synchronized (StatReporter.class) {
                sp.edit().putInt("swipe_ok", sp.getInt("swipe_ok", 0) + n).commit();
            }
        }
    }
}
