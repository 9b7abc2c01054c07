package com.pelrerix.app;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public final class GuideClickListener implements View.OnClickListener {
    public final int mode;
    public final GuideActivity activity;

    public GuideClickListener(GuideActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.finish();
                return;
            default:
                try {
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (Exception e) {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                activity.finish();
                return;
        }
    }
}
