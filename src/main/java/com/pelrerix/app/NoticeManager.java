/*
 * Fetches a notice feed as JSON, trying a second endpoint if the first request throws, and picks
 * at most one notice to show on this device. State lives in the "notice" preferences: base_id is
 * fixed on the first fetch so earlier notices never show, read_id is the highest id counted as
 * read, seen_id the highest shown, last_id plus title and body a snapshot of the newest eligible
 * notice, rem_<id> the last reminder time, and budget_day/budget_n the daily show count. A chosen
 * notice becomes a dialog when the fetch is an auto check, the notice allows popups and a live
 * activity is held; otherwise it goes to the notification bar. NoticeDismissListener calls
 * markNoticeRead, which raises read_id and posts listener on the main thread.
 */
package com.pelrerix.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;

import org.json.JSONObject;

public abstract class NoticeManager {
    /**
     * Weak so the held activity can still be collected; it starts empty, in which case popups fall
     * back to the notification bar.
     */
    public static WeakReference currentActivity;
    /**
     * Posted on the main thread after markNoticeRead and after a new snapshot is stored.
     */
    public static volatile Runnable listener;
    public static volatile boolean ready;

    static {
        NoticeManager.currentActivity = new WeakReference(null);
    }

    /**
     * Copies under the label "link" and toasts the value; any failure is silently ignored.
     */
    public static void copyToClipboard(Context context, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager)context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("link", value));
                Toast.makeText(context.getApplicationContext(), "已复制：" + value, Toast.LENGTH_SHORT).show();
            }
        } catch(Throwable ignored) {
        }
    }

    /**
     * autoCheck only decides popup versus notification bar; any exception, including a failed
     * fallback or unparsable JSON, is logged and ends the check.
     */
    public static void fetchNotices(Context context, boolean autoCheck) {
        String resp;
        String ep;
        try {
            try {
                // The current time is appended so each request URL differs.
                ep = "https://notice.app.example/duanju-notice?a=feed&t=" + System.currentTimeMillis();
                resp = UpdateAssistant.httpGet(ep);
                Log.i("Notice", "主通道 ok len=" + (resp == null ? -1 : resp.length()));
            }
            catch(Throwable mainError) {
                Log.i("Notice", "主通道失败: " + mainError);
                String ep2 = "https://fallback.example/duanju/notice.json?t=" + System.currentTimeMillis();
                resp = UpdateAssistant.httpGet(ep2);
                Log.i("Notice", "回退通道 ok len=" + (resp == null ? -1 : resp.length()));
            }
            // A null or non-JSON response throws here and is caught by the outer handler.
            org.json.JSONArray arr = new JSONObject(resp).optJSONArray("notices");
            if (arr == null) {
                Log.i("Notice", "无 notices 数组");
                return;
            }
            android.content.SharedPreferences sp = context.getSharedPreferences("notice", Context.MODE_PRIVATE);
            int myVer = UpdateAssistant.getVersionCode(context);
            long now = System.currentTimeMillis();
            Log.i("Notice", "解析到 " + arr.length() + " 条 ver=" + myVer);
            // maxId counts every entry with an id, including disabled or expired ones.
            int maxId = 0;
            for(int i = 0; i < arr.length(); ++i) {
                JSONObject o = arr.optJSONObject(i);
                if(o != null) {
                    int oid = o.optInt("id", 0);
                    if(oid > maxId) maxId = oid;
                }
            }
            // First fetch only sets the baseline and shows nothing: feed ids 5, 8, 12 give base_id
            // 12 and raise read_id and seen_id to at least 12, so only ids above 12 can ever
            // appear.
            if(!sp.contains("base_id")) {
                int oldSeen = sp.getInt("seen_id", 0);
                sp.edit().putInt("base_id", maxId).putInt("read_id", Math.max(sp.getInt("read_id", 0), maxId)).putInt("seen_id", Math.max(oldSeen, maxId)).apply();
                Log.i("Notice", "首次使用：建立基线 base=" + maxId + "，历史消息不弹");
                return;
            }
            int base = sp.getInt("base_id", 0);
            // If base_id exists but read_id does not, read starts at max(seen_id, base) and is
            // stored.
            int read = sp.contains("read_id") ? sp.getInt("read_id", 0) : Math.max(sp.getInt("seen_id", 0), base);
            if(!sp.contains("read_id")) sp.edit().putInt("read_id", read).apply();
            Log.i("Notice", "base=" + base + " read=" + read);
            // The snapshot ignores read state and reminder timing, so it may name a notice already
            // read.
            NoticeManager.saveLatestSnapshot(context, sp, arr, myVer, now, base);
            JSONObject newest = null;
            // Keeps the highest id passing every filter: with base 12, read 14 and ids 13, 15, 16
            // where 16 is expired, 13 fails the read check, 16 is skipped and 15 wins.
            int i2 = 0;
            while(i2 < arr.length()) {
                JSONObject o2 = arr.optJSONObject(i2);
                if(o2 == null) {
                    ++i2;
                    continue;
                }
                if(!o2.optBoolean("enabled", true)) {
                    Log.i("Notice", "略过 id=" + o2.optInt("id") + " 已撤回");
                    ++i2;
                    continue;
                }
                int nid = o2.optInt("id", 0);
                if(nid <= 0 || nid <= base) {
                    Log.i("Notice", "略过 id=" + nid + " 属开始前历史");
                    ++i2;
                    continue;
                }
                if(nid <= read) {
                    Log.i("Notice", "略过 id=" + nid + " 已读(read=" + read + ")");
                    ++i2;
                    continue;
                }
                long until = o2.optLong("untilMs", 0L);
                // An untilMs of 0 or absent means no expiry.
                if(until > 0L && now > until) {
                    Log.i("Notice", "略过 id=" + nid + " 已过期");
                    ++i2;
                    continue;
                }
                int minv = o2.optInt("minVersionCode", 0);
                int maxv = o2.optInt("maxVersionCode", 0);
                // Version bounds are inclusive and 0 means unbounded on that side.
                if(minv > 0 && myVer < minv) {
                    Log.i("Notice", "略过 id=" + nid + " 版本低于下限");
                    ++i2;
                    continue;
                }
                if(maxv > 0 && myVer > maxv) {
                    Log.i("Notice", "略过 id=" + nid + " 版本高于上限");
                    ++i2;
                    continue;
                }
                if(!NoticeManager.matchesTargets(context, o2)) {
                    Log.i("Notice", "略过 id=" + nid + " 定向不匹配本机");
                    ++i2;
                    continue;
                }
                long lastRem = sp.getLong("rem_" + nid, 0L);
                // 7200000 ms is two hours between reminders of the same unread notice; a missing
                // rem_ entry reads as 0 and passes.
                if(now - lastRem < 7200000L) {
                    Log.i("Notice", "略过 id=" + nid + " 刚提醒过（未读重提间隔未到）");
                    ++i2;
                    continue;
                }
                if(newest == null || nid > newest.optInt("id", 0)) {
                    newest = o2;
                }
                ++i2;
            }
            Log.i("Notice", newest == null ? "无匹配消息" : "命中最新 id=" + newest.optInt("id"));
            if(newest == null) return;
            // The budget is charged only when a candidate exists; when exhausted, the notice stays
            // unread with no reminder time, so a later fetch can pick it again.
            if(!NoticeManager.consumeDailyBudget(sp)) {
                Log.i("Notice", "skip by daily budget, kept unread");
                return;
            }
            int curId = newest.optInt("id", 0);
            int seen = sp.getInt("seen_id", 0);
            // The reminder time and seen_id are stored before display, so a failed display still
            // waits two hours before the next try.
            sp.edit().putLong("rem_" + curId, now).putInt("seen_id", Math.max(seen, curId)).apply();
            boolean popup = newest.optBoolean("popup", true);
            // popup defaults to true; a popup with no live activity is redirected to the bar
            // inside showNoticePopup.
            if(autoCheck && popup) {
                NoticeManager.showNoticePopup(context, newest);
                return;
            }
            NoticeManager.showNotificationBar(context, newest);
        }
        catch(Throwable t) {
            Log.i("Notice", "notice 检查失败: " + t);
        }
    }

    /**
     * Returns the first Patterns.WEB_URL match longer than four characters, or null for null or
     * empty text, no match, or an error.
     */
    public static String extractUrl(String body) {
        if(body == null || body.isEmpty()) return null;
        try {
            Matcher m = Patterns.WEB_URL.matcher(body);
            while(m.find()) {
                String u = m.group();
                if(u != null && u.length() > 4) return u;
            }
        }
        catch(Throwable ignored) {
        }
        return null;
    }

    /**
     * read_id only rises, and to at least last_id: with last_id 20, reading notice 15 sets read_id
     * to 20, so the newer snapshot counts as read too. The listener is posted even when read_id
     * does not change.
     */
    public static void markNoticeRead(Context context, int noticeId) {
        if(context == null || noticeId <= 0) return;
        try {
            Context app = context.getApplicationContext();
            android.content.SharedPreferences sp = app.getSharedPreferences("notice", Context.MODE_PRIVATE);
            int newRead = Math.max(noticeId, sp.getInt("last_id", 0));
            if(newRead > sp.getInt("read_id", 0)) {
                sp.edit().putInt("read_id", newRead).apply();
            }
            Log.i("Notice", "marked read id=" + noticeId + " → read=" + newRead);
            Runnable l = NoticeManager.listener;
            if(l != null) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(l);
            }
        }
        catch(Throwable ignored) {
        }
    }

    /**
     * The fixed notification id 2030 makes each new notice replace the previous one in the bar.
     */
    public static void showNotificationBar(Context context, JSONObject notice) {
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(nm == null) return;
            int id = notice.optInt("id", 0);
            String title = notice.optString("title", "短剧声控助手");
            String body = notice.optString("body", "");
            Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("notice_id", id).putExtra("notice_title", title).putExtra("notice_body", body);
            // Request code 3000 + id % 1000 (id 1234 gives 3234); ids sharing a remainder reuse
            // one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest
            // notice. Android 12 and later require a mutability flag.
            PendingIntent pi = PendingIntent.getActivity(context, 3000 + id % 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            android.app.Notification.Builder b;
            // API 26+ needs a channel; after creation most channel settings, vibration included,
            // can no longer be changed by recreating it.
            if(android.os.Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = NotificationHelper.assistNoticeChannel();
                NotificationHelper.setRemindDescription(ch);
                NotificationHelper.showKeepBadge(ch);
                NotificationHelper.silenceChannel(ch);
                NotificationHelper.enableChannelVibration(ch);
                // Pattern is a 0 ms delay, then 300 ms on, 200 ms off, 300 ms on.
                ch.setVibrationPattern(new long[] {0L, 300L, 200L, 300L});
                nm.createNotificationChannel(ch);
                b = NotificationHelper.assistNoticeBuilder(context);
            }
            else {
                // Before channels, priority is set on the builder itself.
                b = new android.app.Notification.Builder(context).setPriority(android.app.Notification.PRIORITY_HIGH);
            }
            b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(body).setStyle(new android.app.Notification.BigTextStyle().bigText(body)).setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis());
            nm.notify(2030, b.build());
            Log.i("Notice", "notice bar shown id=" + id);
        }
        catch(Throwable t) {
            Log.w("Notice", "notice bar failed: " + t);
        }
    }

    /**
     * Applies the same enabled, baseline, expiry, version and target filters as fetchNotices but
     * not the read and reminder checks, and stores the winner only if its id exceeds last_id, so
     * last_id never falls and the listener fires only on a change.
     */
    public static void saveLatestSnapshot(Context context, android.content.SharedPreferences sp, org.json.JSONArray arr, int myVer, long now, int base) {
        try {
            JSONObject latest = null;
            int i = 0;
            while(i < arr.length()) {
                JSONObject o = arr.optJSONObject(i);
                if(o == null || !o.optBoolean("enabled", true)) {
                    ++i;
                    continue;
                }
                int nid = o.optInt("id", 0);
                if(nid <= 0 || nid <= base) {
                    ++i;
                    continue;
                }
                long until = o.optLong("untilMs", 0L);
                if(until > 0L && now > until) {
                    ++i;
                    continue;
                }
                int minv = o.optInt("minVersionCode", 0);
                int maxv = o.optInt("maxVersionCode", 0);
                if(minv > 0 && myVer < minv) {
                    ++i;
                    continue;
                }
                if(maxv > 0 && myVer > maxv) {
                    ++i;
                    continue;
                }
                if(!NoticeManager.matchesTargets(context, o)) {
                    ++i;
                    continue;
                }
                if(latest == null || nid > latest.optInt("id", 0)) {
                    latest = o;
                }
                ++i;
            }
            if(latest == null) return;
            int nid2 = latest.optInt("id", 0);
            if(nid2 <= sp.getInt("last_id", 0)) return;
            sp.edit().putInt("last_id", nid2).putString("last_title", latest.optString("title", "")).putString("last_body", latest.optString("body", "")).apply();
            Log.i("Notice", "latest snapshot id=" + nid2);
            Runnable l = NoticeManager.listener;
            if(l == null) return;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(l);
        }
        catch(Throwable ignored) {
        }
    }

    /**
     * Falls back to the bar when the held activity is gone, finishing or destroyed; otherwise it
     * linkifies web URLs in the body, extracts the first URL for copying, and builds the dialog on
     * the main thread through NoticeDialogTask.
     */
    public static void showNoticePopup(Context context, JSONObject notice) {
        Activity a = (Activity)NoticeManager.currentActivity.get();
        if(a == null || a.isFinishing() || a.isDestroyed()) {
            NoticeManager.showNotificationBar(context, notice);
            return;
        }
        int noticeId = notice.optInt("id", 0);
        String title = notice.optString("title", "短剧声控助手");
        String body = notice.optString("body", "");
        SpannableString spBody = new SpannableString((body != null ? body : ""));
        if(spBody.length() > 0) {
            Linkify.addLinks(spBody, Linkify.WEB_URLS);
        }
        String copyUrl = extractUrl(body);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new NoticeDialogTask(a, title, spBody, context, noticeId, copyUrl, notice));
    }

    /**
     * Allows three shows per calendar day in the default time zone: with budget_day today and
     * budget_n 2 it returns true and stores 3, then returns false until the date string changes.
     * Locale.US keeps the date digits ASCII.
     */
    public static boolean consumeDailyBudget(android.content.SharedPreferences sp) {
        String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        int used = day.equals(sp.getString("budget_day", "")) ? sp.getInt("budget_n", 0) : 0;
        if(used >= 3) {
            return false;
        }
        sp.edit().putString("budget_day", day).putInt("budget_n", used + 1).apply();
        return true;
    }

    /**
     * No targets means every device matches; otherwise a device with an empty code is excluded,
     * and a match needs one entry equal to the first 12 hex characters of SHA-256 of
     * "<id>:<code>".
     */
    public static boolean matchesTargets(Context context, JSONObject notice) {
        org.json.JSONArray targets = notice.optJSONArray("targets");
        if(targets == null || targets.length() == 0) {
            return true;
        }
        String code = StatReporter.getAssistNoticeCode(context);
        if(code.isEmpty()) {
            return false;
        }
        String nid = String.valueOf(notice.optInt("id", 0));
        String tgt = code.isEmpty() ? "" : StatReporter.sha256Hex(nid + ":" + code).substring(0, 12);
        for(int i = 0; i < targets.length(); ++i) {
            if(tgt.equals(targets.optString(i, ""))) {
                return true;
            }
        }
        return false;
    }
}
