package com.pelrerix.app;

import android.content.DialogInterface;
import android.widget.Toast;

public final class FeedbackClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[]     feedbackParts;

    /**
     * The third argument is not kept. feedbackParts needs at least two entries or onClick throws.
     */
    public FeedbackClickListener(MainActivity a, String[] f, String l) { this.activity = a; this.feedbackParts = f; }

    @Override public void onClick(DialogInterface dialog, int which) {
        final MainActivity main = activity;
        final String[] f = feedbackParts;
        final String label = f[0];
        final String sent  = f[1];
        // Only f[0] is recorded, on this device, which matches the toast's promise that nothing is
        // uploaded.
        StatReporter.recordMiss(main, label);
        Toast.makeText(main, "已收到，谢谢！反馈仅本机留存，不会上传。", Toast.LENGTH_LONG).show();
    }
}
