package com.pelrerix.app;

// 选择框保存后的回调：kind 0 让在线的无障碍服务重新读取要辅助的应用。
public final class TaskRunnable implements Runnable {
    public final int kind;

    public TaskRunnable(int kind) { this.kind = kind; }

    @Override public void run() {
        switch (kind) {
            case 0: {
                AssistService s = AssistService.instance;
                if (s != null) s.reloadApps();
                break; }
        }
    }
}
