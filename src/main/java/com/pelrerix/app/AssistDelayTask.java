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
    public AssistDelayTask(Context context, int id, int kind) { this.kind = kind; this.context = context; this.id = id; }
    @Override public void run() {
        switch (kind) {
            case 0:
                ((AssistService) context).onGestureResult(false, id);
                break;
            default:
                UpdateAssistant.snoozeCard(context, id);
                break;
        }
    }
}
