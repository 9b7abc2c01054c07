package com.pelrerix.app;

import android.content.Context;

// 延迟执行：kind 0 回报手势结果，其他交给 UpdateAssistant.snoozeCard
public final class AssistDelayTask implements Runnable {
    public final int kind;
    public final Context context;
    public final int id;

    /**
     * Arguments come in the order context, id, kind. kind 0 requires the context to be the
     * AssistService and reports a failed gesture for that id.
     */
    public AssistDelayTask(Context c, int a, int b) { kind = b; context = c; id = a; }
    @Override public void run() {
        int a = this.id;
        int b = this.kind;
        Context c = this.context;
        switch (b) {
            case 0:
                ((AssistService) c).onGestureResult(false, a);
                break;
            default:
                UpdateAssistant.snoozeCard(c, a);
                break;
        }
    }
}
