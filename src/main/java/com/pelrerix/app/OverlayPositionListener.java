package com.pelrerix.app;

import android.content.Context;
import android.view.View;

public final class OverlayPositionListener implements View.OnClickListener {
    public final int position;
    public final MainActivity activity;

    public OverlayPositionListener(MainActivity act, int position) {
        this.activity = act;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        MainActivity act = this.activity;
        act.getSharedPreferences("overlay", Context.MODE_PRIVATE).edit().putInt("pos", MainActivity.overlayPositions[this.position]).apply();
        act.updatePosChips(this.position);
        act.broadcastOverlaySettings();
    }
}
