package com.pelrerix.app;

import android.view.View;

// 点悬浮面板：有 action 就执行，否则按配置 tapPanelOpen 打开主界面
public final class ActionClickListener implements View.OnClickListener {
    public final SkipOverlayController controller;
    public final int kind;

    public ActionClickListener(SkipOverlayController c, int kind) { this.controller = c; this.kind = kind; }

    @Override public void onClick(View v) {
        SkipOverlayController c = controller;
        if (c.action != null) {
            c.action.run();
        } else if (ReminderUtils.getConfig(c.context).optBoolean("tapPanelOpen", true)) {
            // The panel belongs to the AssistService; ServiceLaunchTask 0 opens the main screen with the return package.
            new ServiceLaunchTask((AssistService) c.context, false, 0).run();
        }
    }
}
