package com.pelrerix.app;

import android.app.Activity;
import android.content.DialogInterface;

// 选择框关闭（或列表为空、构建失败时以 null 调用）后关掉空白的 AppsActivity。
public final class AppsDismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;

    public AppsDismissListener(Activity a) { this.activity = a; }

    @Override public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
