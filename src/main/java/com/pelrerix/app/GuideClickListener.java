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
        int m = this.mode;
        GuideActivity g = this.activity;
        switch (m) {
            case 0:
                g.finish();
                return;
            default:
                try {
                    g.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (Exception e) {
                    g.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                g.finish();
                return;
        }
    }
}
