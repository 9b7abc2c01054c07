package com.pelrerix.app;

import android.view.View;
import android.widget.Toast;

public final class UpdateStatusRunnable implements Runnable {
    public final DispatchTask owner;
    public final String message;
    public final boolean silent;

    public UpdateStatusRunnable(DispatchTask owner, boolean silent, String message) {
        this.owner = owner;
        this.silent = silent;
        this.message = message;
    }

    @Override
    public final void run() {
        MainActivityHolder holder = (MainActivityHolder) this.owner.target;
        MainActivity act = holder.activity;
        act.showAppVersion();
        Toast.makeText(act, message, Toast.LENGTH_LONG).show();
        if (!this.silent && act.versionStateBox != null) {
            act.versionStateBox.setText("\u5df2\u662f\u6700\u65b0\u7248\u672c");
            act.versionStateBox.setTextColor(0xFF0B7C3F);
            act.versionStateBox.setVisibility(View.VISIBLE);
        }
    }
}
