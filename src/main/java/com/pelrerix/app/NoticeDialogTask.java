package com.pelrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.json.JSONObject;

/** Shows a notice on the activity: linkified body, 知道了 marks it read, 复制链接 when it has a link. */
public final class NoticeDialogTask implements Runnable {
    public final Activity activity;
    public final String title;
    public final CharSequence body;
    public final Context context;
    public final int noticeId;
    public final String copyUrl;
    public final JSONObject notice;

    public NoticeDialogTask(Activity a, String title, CharSequence body, Context ctx, int noticeId, String copyUrl, JSONObject notice) {
        this.activity = a; this.title = title; this.body = body; this.context = ctx;
        this.noticeId = noticeId; this.copyUrl = copyUrl; this.notice = notice;
    }

    @Override public void run() {
        Activity a = activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(title).setMessage(body)
                .setPositiveButton("知道了", new UpdateDialogButtonListener(a, noticeId, 1));
        if (copyUrl != null) b.setNeutralButton("复制链接", new TextClickListener(context, copyUrl, 1));
        AlertDialog d = b.show();
        // The message view exists only after show().
        TextView msg = (TextView) d.findViewById(android.R.id.message);
        if (msg != null) msg.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
