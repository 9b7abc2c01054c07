/*
 * Marks a notice as read through NoticeManager.markNoticeRead whenever its dialog is dismissed,
 * using the activity and notice id given at construction.
 */
package com.pelrerix.app;

import android.app.Activity;
import android.content.DialogInterface;

public final class NoticeDismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public final int noticeId;

    public NoticeDismissListener(MainActivity mainActivity, int noticeId) {
        this.activity = mainActivity;
        this.noticeId = noticeId;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        NoticeManager.markNoticeRead(activity, noticeId);
    }
}
