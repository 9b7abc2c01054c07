package com.pelrerix.app;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

public final class UpdateDialogRunnable implements Runnable {
    public final DispatchTask owner;
    public final String downloadUrl;
    public final String message;
    public final String versionName;
    public final int versionCode;

    public UpdateDialogRunnable(DispatchTask owner, String downloadUrl, String message, String versionName, int versionCode) {
        this.owner = owner;
        this.downloadUrl = downloadUrl;
        this.message = message;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public final void run() {
        String downloadUrl = this.downloadUrl;
        Context ctx = (Context) this.owner.payload;

        LinearLayout content = UpdateAssistant.buildUpdateView(ctx, this.versionName, this.message);
        DialogButton dismissBtn = DramaAppUtils.makeOption("稍后", new UpdateDialogButtonListener(ctx, this.versionCode, 0));
        DialogButton browserBtn = DramaAppUtils.makeOption("浏览器下载", new DownloadClickListener(1, ctx, downloadUrl));
        DialogButton updateBtn = new DialogButton("立即更新", true, true,
                new DownloadClickListener(2, ctx, downloadUrl));
        DialogButton[] buttons = new DialogButton[]{ dismissBtn, browserBtn, updateBtn };
        Dialog dialog = DramaAppUtils.buildOptionsDialog(ctx, "发现新版本", content, buttons);
        UpdateAssistant.updateRunning = true;
        dialog.setOnDismissListener(new FlagResetListener(1));

        try {
            dialog.show();
        } catch (Throwable e) {
            UpdateAssistant.updateRunning = false;
            Log.e("AssistUpdate", "更新弹窗无法显示", e);
        }
    }
}
