package com.pelrerix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Video app packages, cached in memory and in prefs as one comma-joined string plus a write time
 * and a format version.
 */
public abstract class VideoAppCache {
  private static final String PREF_NAME = "vapps", K_LIST = "list", K_TS = "ts", K_VER = "ver";
  public static volatile List cachedApps;
  public static volatile long lastScanMillis = 0;
  public static volatile boolean scanning = false;
  public static final List emptyList = Collections.unmodifiableList(new ArrayList<>());
  public static List loadAppList(Context ctx) {
    List cached = cachedApps;
    // Once set, the in-memory list is returned at any age; only the stored copy expires.
    if (cached != null) return cached;
    Context app = ctx.getApplicationContext();
    try {
      SharedPreferences sp = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      String raw = sp.getString(K_LIST, "");
      long ts = sp.getLong(K_TS, 0);
      int ver = sp.getInt(K_VER, 0);
      // The stored list is used only when written in format 2 and less than 24 hours (86,400,000
      // ms) old; anything else starts a scan.
      if (ver == 2 && ts > 0 && System.currentTimeMillis() - ts < 86400000) {
        ArrayList list = new ArrayList<>();
        for (String s : (raw != null ? raw : "").split(",")) {
          s = s.trim();
          if (!s.isEmpty()) list.add(s);
        }
        cachedApps = list;
        return list;
      }
    } catch (Throwable ignored) { /* ignore */ }
    startScan(app);
    // Callers get this shared unmodifiable empty list while a scan runs, so they must not add to
    // it.
    return emptyList;
  }
  public static void startScan(Context app) {
    if (scanning) return;
    // At most one scan start per 10 seconds, counted from the last start.
    if (System.currentTimeMillis() - lastScanMillis < 10000) return;
    scanning = true;
    lastScanMillis = System.currentTimeMillis();
    (new Thread(new BackgroundTask(app, 5), "video-apps-scan")).start();
  }
  public static ArrayList scanVideoApps(Context ctx) {
    LinkedHashSet set = new LinkedHashSet<>();
    PackageManager pm = ctx.getPackageManager();
    try {
      // Several data forms are queried because handlers register for different schemes; the set
      // keeps the union in first-seen order.
      android.net.Uri[] uris = new android.net.Uri[] {
          android.net.Uri.EMPTY,
          android.net.Uri.parse("file:///sdcard/movie.mp4"),
          android.net.Uri.parse("content://media/external/video/media/1"),
          android.net.Uri.parse("http://example.com/x.mp4") };
      for (int u = 0; u < uris.length; u++) {
        try {
          android.content.Intent vi = new android.content.Intent(android.content.Intent.ACTION_VIEW)
              .setDataAndType(uris[u], "video/*");
          List<android.content.pm.ResolveInfo> r = pm.queryIntentActivities(vi, 0);
          if (r != null) for (android.content.pm.ResolveInfo ri : r) {
            if (ri == null || ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            if (pkg == null || pkg.isEmpty()) continue;
            android.content.pm.ApplicationInfo ai = ri.activityInfo.applicationInfo;
            if (ai == null) continue;
            // 跳过未更新过的系统应用
            if ((ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 &&
                (ai.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) continue;
            set.add(pkg);
          }
        } catch (Throwable t) { /* ignore */ }
      }
    } catch (Throwable ignored) { /* ignore */ }
    // CATEGORY_VIDEO exists only from API 26.
    if (android.os.Build.VERSION.SDK_INT >= 26) {
      try {
        List<android.content.pm.ApplicationInfo> apps = pm.getInstalledApplications(0);
        if (apps != null) for (android.content.pm.ApplicationInfo ai : apps) {
          if (ai == null || ai.packageName == null) continue;
          if (ai.category == android.content.pm.ApplicationInfo.CATEGORY_VIDEO) {
            if ((ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 &&
                (ai.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) continue;
            set.add(ai.packageName);
          }
        }
      } catch (Throwable ignored) { /* ignore */ }
    }
    // This app itself is never listed.
    set.remove(ctx.getPackageName());
    return new ArrayList(set);
  }
  /**
   * Null and empty entries are dropped; a name containing a comma would split into two on load.
   */
  public static void saveAppList(Context ctx, ArrayList list) {
    try {
      StringBuilder sb = new StringBuilder();
      for (String s : (ArrayList<String>) list) {
        if (s == null || s.isEmpty()) continue;
        if (sb.length() > 0) sb.append(',');
        sb.append(s);
      }
      // Writing version 2 with the current time is what lets loadAppList accept this list later.
      ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(K_LIST, sb.toString())
            .putLong(K_TS, System.currentTimeMillis())
            .putInt(K_VER, 2)
            .apply();
    } catch (Throwable ignored) { /* ignore */ }
  }
}
