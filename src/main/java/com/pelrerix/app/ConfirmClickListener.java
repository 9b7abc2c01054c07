/*
 * Dialog button handler that clears the activity's termsDialogShown flag on every click, then
 * either turns voice mode on with setVoiceMode(true, true) or resyncs the mode radio, depending on
 * restart.
 */
package com.pelrerix.app;

import android.content.DialogInterface;

// 弹窗按钮：清除弹窗显示标记后，restart 为真时开启语音模式，否则同步模式选项。
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean restart;
    public ConfirmClickListener(MainActivity a, boolean r) { activity = a; restart = r; }
    @Override public void onClick(DialogInterface d, int w) {
        MainActivity act = activity;
        act.termsDialogShown = false;
        if (restart) act.setVoiceMode(true, true);
        else act.syncModeRadio();
    }
}
