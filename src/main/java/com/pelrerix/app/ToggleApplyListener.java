/*
 * Dialog click handler that applies app on/off choices. Each entry whose checked state differs
 * from its initial state moves its package between the allowed set and the blocked set. Each set
 * that changes is written back as a comma-joined string under "on" or "off" in the "dapps"
 * preferences. The optional callback runs after all entries are processed.
 */
package com.pelrerix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.List;
import java.util.Set;

public final class ToggleApplyListener implements DialogInterface.OnClickListener {
    public final List<AppEntry> items;
    public final Runnable callback;
    public final Context context;

    public ToggleApplyListener(Context ctx, Runnable cb, List<AppEntry> items) {
        this.items = items;
        this.context = ctx;
        this.callback = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (AppEntry e : items) {
            // Entries whose state did not change, and entries without a package name, are skipped.
            if (e.checked == e.initialEnabled) continue;
            String pkg = e.packageName;
            if (pkg == null || pkg.isEmpty()) continue;
            Set<String> allowed = DramaAppUtils.getAllowedPackages(context);
            // add and remove return whether the set changed, so the preference is rewritten only
            // on a real change. For example, checking a package that is already allowed writes
            // nothing to "on".
            if (e.checked ? allowed.add(pkg) : allowed.remove(pkg)) {
                StringBuilder sb = new StringBuilder();
                for (String s : allowed) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(s);
                }
                context.getSharedPreferences("dapps", Context.MODE_PRIVATE)
                        .edit().putString("on", sb.toString()).apply();
            }
            Set<String> blocked = DramaAppUtils.getBlockedPackages(context);
            if (e.checked ? blocked.remove(pkg) : blocked.add(pkg)) {
                StringBuilder sb = new StringBuilder();
                for (String s : blocked) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(s);
                }
                context.getSharedPreferences("dapps", Context.MODE_PRIVATE)
                        .edit().putString("off", sb.toString()).apply();
            }
        }
        // Exceptions from the callback are logged so they do not escape the click handler; errors
        // still do.
        if (callback != null) {
            try { callback.run(); } catch (Exception e) { Log.w("AppPicker", "refresh failed: " + e); }
        }
    }
}
