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
        int k = this.kind;
        int v = this.version;
        Context ctx = this.context;
        switch (k) {
            case 0:
                try {
                    ctx.getApplicationContext().getSharedPreferences("upd", Context.MODE_PRIVATE).edit().putLong("dismiss_" + v, System.currentTimeMillis()).apply();
                } catch (Exception ignored) {
                }
                return;
            default:
                NoticeManager.markNoticeRead((Activity) ctx, v);
                dialog.dismiss();
                return;
        }
    }
}
