package com.pelrerix.app;

import android.content.Context;
import android.widget.RadioGroup;

/**
 * Small jobs of the main screen, by kind: 2 refresh the stats line (the stats sync's done
 * callback), 13 after the app picker saved (the service reloads its apps, the button summary
 * refreshes), 14 sensitivity chosen, 15 mic source chosen (both stored in prefs "ui" and the
 * recognizer rebuilt).
 */
public final class MainActivityTask implements Runnable, RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int kind;

    public MainActivityTask(MainActivity act, int kind) { this.activity = act; this.kind = kind; }

    @Override public void run() {
        MainActivity act = activity;
        switch (kind) {
            case 2:
                act.refreshStats();
                break;
            case 13: {
                AssistService s = AssistService.instance;
                if (s != null) s.reloadApps();
                act.refreshAppsSummary();
                break; }
        }
    }

    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        int idx = group.indexOfChild(group.findViewById(checkedId));
        if (idx < 0) return;
        activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putInt(kind == 14 ? "kws_sens" : "kws_src", idx).apply();
        activity.reloadVoice();
    }
}
