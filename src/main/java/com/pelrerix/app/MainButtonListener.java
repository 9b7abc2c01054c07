/*
 * Routes clicks from several main-screen buttons through one listener, choosing the action by the
 * kind given at construction. Most kinds call a MainActivity method or start GuideActivity. The
 * larger ones build dialogs from stored notice data, from AssistService.recentPages or from fixed
 * text. State is read from the activity's fields, the notice preferences and AssistService
 * statics, and each click is handled on the UI thread.
 */
package com.pelrerix.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

// 统一承接主界面多枚按钮 OnClickListener 的业务逻辑，按 kind 分派
// （0 最近公告 / 1 返回来源 APP / 2、9、其他 引导页 / 3 检查新版本 / 4 上报页面 / 5 辅助操作说明 /
//  6 暂停与继续 / 7 修复弹窗 / 8 麦克风权限 / 10 展开语音选项 / 11 选择 APP）。
public final class MainButtonListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public MainButtonListener(MainActivity a, int kind) { this.kind = kind; activity = a; }
    @Override public void onClick(View v) {
        switch (kind) {
            case 0: { // 展示最近一条公告：正文网址可点，有链接时可复制
                MainActivity act = activity;
                try {
                    // Nothing is shown unless a notice id above 0 and a non-empty title were
                    // saved. Any exception thrown while reading or building the dialog is
                    // swallowed, so a failure simply shows nothing.
                    SharedPreferences sp = act.getSharedPreferences("notice", Context.MODE_PRIVATE);
                    int lastId = sp.getInt("last_id", 0);
                    if (lastId > 0) {
                        String title = sp.getString("last_title", "");
                        if (title != null && !title.isEmpty()) {
                            String body = sp.getString("last_body", "");
                            SpannableString text = new SpannableString(body != null ? body : "");
                            if (text.length() > 0) {
                                Linkify.addLinks(text, Linkify.WEB_URLS);
                            }
                            // extractUrl gets the raw body, which may be null.
                            String link = NoticeManager.extractUrl(body);
                            // The acknowledge button and the dismiss listener both receive lastId,
                            // tying them to the notice being shown.
                            AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(title)
                                    .setMessage(text).setPositiveButton("知道了", new UpdateDialogButtonListener(act, lastId, 1));
                            if (link != null) {
                                builder.setNeutralButton("复制链接", new TextClickListener(act, link, 1));
                            }
                            // The message TextView is looked up only after show(), and setting
                            // LinkMovementMethod is what lets the linkified URLs respond to taps.
                            Dialog dialog = builder.show();
                            TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
                            if (msgView != null) {
                                msgView.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                            dialog.setOnDismissListener(new NoticeDismissListener(act, lastId));
                        }
                    }
                } catch (Throwable ignored) {}
                break; }
            case 1:
                activity.returnToCallerApp();
                break;
            case 2: {
                Context ctx = activity;
                ctx.startActivity(new Intent(ctx, GuideActivity.class));
                break; }
            case 3: { // 检查新版本，同时在后台刷新识别规则
                MainActivity act = activity;
                // The label is set before the check starts. UpdateAssistant receives the activity
                // through a MainActivityHolder, while the rule refresh runs on its own thread
                // named assist-uicfg.
                act.versionView.setText("正在检查…");
                UpdateAssistant.startCheckTask(act, new MainActivityHolder(act));
                new Thread(new BackgroundTask(act, 4), "assist-uicfg").start();
                TextView stateBox = act.versionStateBox;
                // versionStateBox may be null, in which case no rule message is shown.
                if (stateBox != null) {
                    stateBox.setText("识别规则已内置，无需联网");
                    act.versionStateBox.setTextColor(0xFF0B7C3F);
                    act.versionStateBox.setVisibility(View.VISIBLE);
                }
                break; }
            case 4: { // 一键上报：取最近一个非桌面且有文字的界面 → 确认 → 上报
                MainActivity act = activity;
                ArrayDeque deque = AssistService.recentPages;
                String[] s = null;
                // The deque is locked for the whole scan. The chosen entry is copied into a new
                // array, so later changes to the stored array do not reach the report.
                synchronized (deque) {
                    Iterator iterator = deque.iterator();
                    String[] first = null;
                    while (iterator.hasNext()) {
                        String[] entry = (String[]) iterator.next();
                        if (first == null) {
                            first = entry;
                        }
                        // An entry is picked when its lowercased package contains neither launcher
                        // nor home and its text is non-empty. For example, with [launcher3, Apps]
                        // then [com.x.video, Next], the second entry is chosen. With no match the
                        // first entry is used, and an empty deque gives two empty strings.
                        String pkg = entry[0] == null ? "" : entry[0].toLowerCase(Locale.ROOT);
                        if (!pkg.contains("launcher") && !pkg.contains("home") && !entry[1].isEmpty()) {
                            s = new String[]{entry[0], entry[1]};
                            break;
                        }
                    }
                    if (s == null) {
                        s = first != null ? new String[]{first[0], first[1]} : new String[]{"", ""};
                    }
                }
                String appL = StatReporter.getAppLabel(act, s[0]);
                // Empty text is replaced by a fixed notice. A 150-character text is cut to its
                // first 120 characters plus an ellipsis, and the App line is added only when a
                // label was found.
                String txt = s[1].isEmpty() ? "（没抓到最近的界面文字，也会把包名发给我们）" : s[1];
                String preview = txt.length() > 120 ? txt.substring(0, 120) + "…" : txt;
                String msg = (appL.isEmpty() ? "" : ("App：" + appL + "\n"))
                        + "将上报最近浏览界面的提示文字（只是屏幕上的按钮/提示语，不是您看的剧）：\n\n"
                        + preview + "\n\n现在上报吗？";
                new AlertDialog.Builder(act)
                        .setTitle("上报没翻过去的页面")
                        .setMessage(msg)
                        .setPositiveButton("上报", new FeedbackClickListener(act, s, appL))
                        .setNegativeButton("取消", null)
                        .show();
                break; }
            case 5: // 辅助操作说明
                new AlertDialog.Builder(activity)
                        .setTitle("辅助操作说明")
                        .setMessage("在您授权的时间内，替您完成一次翻页操作。\n\n"
                                + "· 仅在您授权的时间内运行，可随时点「停止」立即结束。\n"
                                + "· 只执行一次页面滑动：不修改、不屏蔽任何第三方应用的界面、内容或广告，不注入代码、不代您登录或提交。\n"
                                + "· 本工具为独立第三方软件，与任何内容平台无合作、无授权、无关联。")
                        .setPositiveButton("知道了", null)
                        .show();
                break;
            case 6: {
                // The current running state is passed as the new paused flag, so each click
                // toggles: running becomes paused and paused resumes.
                // Resuming also grants, as the panel's tap does.
                boolean paused = AssistService.isAssistRunning(activity);
                if (!paused) AssistService.grantAssist(activity);
                AssistService.setAssistPaused(activity, paused);
                Toast.makeText(activity, paused ? "已暂停：授权仍有效，随时点继续" : "已继续",
                        Toast.LENGTH_SHORT).show();
                // The row is refreshed after the state change so it shows the new paused or
                // running state.
                activity.refreshAssistRow();
                break; }
            case 7:
                activity.showHealDialog();
                break;
            case 8:
                activity.forceMicPermission("notice");
                break;
            case 9: {
                Context ctx = activity;
                ctx.startActivity(new Intent(ctx, GuideActivity.class));
                break; }
            case 10:
                // The voice options are toggled only once voiceSummaryText exists.
                if (activity.voiceSummaryText != null)
                    activity.setVoiceMoreVisible(!activity.voiceMoreVisible);
                break;
            case 11:
                // The picker gets a MainActivityTask of kind 13 as its callback and null for the
                // third argument.
                DramaAppUtils.showAppPicker(activity, new MainActivityTask(activity, 13), null);
                break;
            // Kinds 2, 9 and any unlisted value all open GuideActivity the same way.
            default: {
                Context ctx = activity;
                ctx.startActivity(new Intent(ctx, GuideActivity.class));
                break; }
        }
    }
}
