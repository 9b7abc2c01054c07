package com.pelrerix.app;

import android.content.Context;
import android.content.DialogInterface;

/** 「复制链接」: copies text to the clipboard. */
public final class TextClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String text;
    public final int kind;

    public TextClickListener(Context ctx, String text, int kind) { this.context = ctx; this.text = text; this.kind = kind; }

    @Override public void onClick(DialogInterface dialog, int which) {
        NoticeManager.copyToClipboard(context, text);
    }
}
