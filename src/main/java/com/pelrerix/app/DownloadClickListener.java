package com.pelrerix.app;

import android.content.Context;
import android.content.DialogInterface;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Context context;
    public final String url;

    public DownloadClickListener(int kind, Context ctx, String url) {
        this.kind = kind;
        this.context = ctx;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                UpdateAssistant.openInBrowser(context, url);
                return;
            case 1:
                UpdateAssistant.openInBrowser(context, url);
                return;
            default:
                UpdateAssistant.startUpdateDownload(context, url);
                return;
        }
    }
}
