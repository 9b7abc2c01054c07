package com.pelrerix.app;

import android.app.AlertDialog;

/**
 * One Runnable for several delayed jobs: kind picks the job, and owner must match it (MainActivity
 * for kinds 0 to 3, UpdateWorker otherwise).
 */
public final class ActivityDelayedTask implements Runnable {
  public final int kind;
  public final Object owner;
  public ActivityDelayedTask(Object owner, int kind) { this.kind = kind; this.owner = owner; }
  @Override public final void run() {
    switch (kind) {
      case 0: {
        MainActivity act = (MainActivity) owner;
        act.refreshServiceState();
        if (act.healChecking && act.resumed) {
          // Keeps polling every 700 ms only while heal checking is on, the activity is resumed and
          // the status is not yet "on-ok".
          if (!"on-ok".equals(act.computeServiceStatus())) act.uiHandler.postDelayed(this, 700);
        }
        return;
      }
      case 1: {
        MainActivity act = (MainActivity) owner;
        UpdateAssistant.startCheckTask(act, null);
        // Reposts itself, so update checks repeat every 180,000 ms until the callback is removed
        // from uiHandler.
        act.uiHandler.postDelayed(this, 3 * 60 * 1000);
        return;
      }
      case 2: {
        MainActivity act = (MainActivity) owner;
        act.refreshStats();
        act.uiHandler.postDelayed(this, 3000);
        return;
      }
    case 3: {
        MainActivity act = (MainActivity) owner;
        if (act.noticeRefreshPending ||
            act.launchHint == null || act.launchTitle == null) return;
        // Clamped at zero so a clock moved backwards never shows a negative wait.
        long sec = Math.max(0, (System.currentTimeMillis() - act.launchStartTime) / 1000);
        if (sec >= 15) { act.scheduleLaunchHide(); return; }
        if (sec >= 10) { act.launchTitle.setText("仍在启动…"); act.launchHint.setText("已等待 " + sec + " 秒 · 系统繁忙时会慢一些，请再等一下"); }
        else if (sec >= 6) { act.launchTitle.setText("马上就好…"); act.launchHint.setText("已等待 " + sec + " 秒 · 别退出，正在准备界面"); }
        else if (sec >= 3) { act.launchTitle.setText("系统正在恢复应用…"); act.launchHint.setText("已等待 " + sec + " 秒 · 首次启动会稍慢"); }
        else if (sec >= 1) { act.launchTitle.setText("正在唤醒后台服务…"); act.launchHint.setText("已等待 " + sec + " 秒"); }
        // Runs on launchHandler, not uiHandler; stops only via the 15-second hide or the early
        // return above.
        act.launchHandler.postDelayed(this, 600);
        return;
      }
      default: { // 关闭进度
        try { ((AlertDialog) ((UpdateWorker) owner).payload).dismiss(); }
        catch (Exception e) { /* ignore */ }
        return;
      }
    }
  }
}
