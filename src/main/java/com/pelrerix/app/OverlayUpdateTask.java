package com.pelrerix.app;

// 悬浮面板小任务：0 隐藏，1 脉冲后恢复底色，2 重启提示的跑马灯
public final class OverlayUpdateTask implements Runnable {
    public final SkipOverlayController controller;
    public final int kind;

    public OverlayUpdateTask(SkipOverlayController c, int kind) { this.controller = c; this.kind = kind; }

    @Override public void run() {
        SkipOverlayController c = controller;
        switch (kind) {
            case 0:
                c.hide();
                break;
            case 1:
                if (c.panelBackground != null) c.panelBackground.setColor(c.color);
                break;
            default:
                // Toggling the selected state restarts the marquee once the text is laid out.
                if (c.messageView != null) {
                    c.messageView.setSelected(false);
                    c.messageView.setSelected(true);
                }
                break;
        }
    }
}
