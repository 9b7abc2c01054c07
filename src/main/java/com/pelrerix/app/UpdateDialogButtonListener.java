package com.pelrerix.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public final class UpdateDialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Context context;
    public final int version;

    public UpdateDialogButtonListener(Context ctx, int version, int kind) {
        this.kind = kind;
        this.context = ctx;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                try {
                    context.getApplicationContext().getSharedPreferences("upd", Context.MODE_PRIVATE).edit().putLong("dismiss_" + version, System.currentTimeMillis()).apply();
                } catch (Exception ignored) {
                }
                return;
            default:
                NoticeManager.markNoticeRead((Activity) context, version);
                dialog.dismiss();
                return;
        }
    }
}
