/*
 * Manages one floating panel added through WindowManager. show() builds it lazily and hide()
 * removes it. It displays a badge with a count (showCount), a scrolling hint (showHint), or a
 * title and message (showPanel, reached through the showOnce and showWithGuard gates). state,
 * expiresAt and hintUntil record what is on screen and decide whether a new request may replace
 * it. Each display method calls show(), fills the shared views, then calls scheduleHide, which
 * posts hideTask on the main-looper handler. Exceptions are swallowed, so a call can quietly do
 * nothing.
 */
package com.pelrerix.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SkipOverlayController {
/**
 * Fill colour showPanel uses for important messages. Ordinary messages, hints and counts use
 * COLOR_BG.
 */
private static final int COLOR_TAP = 0xF0B3261E;
private static final int COLOR_BG = 0x8015181C;
private static final int COLOR_LOG = 0xFF7CE0A8;
private static final long HINT_MS = 15000L; // 提示常显时长
static final String TAG = "SkipOverlay";
public final Context context;
public final WindowManager windowManager;
/**
 * Main-looper handler for hideTask and tintTask. removeCallbacks on it cancels a pending hide or
 * tint.
 */
public final Handler handler = new Handler(Looper.getMainLooper());
public LinearLayout panel;
public GradientDrawable panelBackground;
public SweepBorderDrawable borderDrawable;
public LinearLayout titleGroup;
public LinearLayout badgeRow;
public TextView titleView;
public TextView messageView;
public TextView badgeView;
public TextView countView;
/**
 * Last position applied to the window. show() compares it with the "pos" preference to move an
 * existing panel only when the preference changed.
 */
public int lastPosition = 0;
/**
 * Content and title last shown by showOnce, used to skip an identical repeat while the panel is
 * still in STATE_GUARD_WAIT.
 */
public String message, key;
public int state = STATE_IDLE;
/**
 * Wall-clock time of the pending auto-hide, or 0 when none is pending. showWithGuard replaces an
 * idle count panel only after this time has passed.
 */
public long expiresAt = 0;
public long hintUntil = 0;      // 提示保护期，未过期前不被普通提示覆盖
 /**
  * IDLE is the count view and HINT is set by showHint. TRANSIENT and PERSISTENT are showPanel with
  * and without a delay, and GUARD_WAIT is set by showOnce. hideIfTransient removes only TRANSIENT
  * and HINT.
  */
 static final int STATE_IDLE = 0; static final int STATE_TRANSIENT = 1; static final int STATE_PERSISTENT = 2; static final int STATE_GUARD_WAIT = 3; static final int STATE_HINT = 4;
/**
 * Tap action from showPanel. While it is non-null, the panel stays clickable and showOnce is
 * blocked.
 */
public Runnable action;
public String titleText;
public String bodyText;
public int color = COLOR_BG;
/**
 * Each task is one reused instance so removeCallbacks can cancel it. Mode 0 is posted by
 * scheduleHide and mode 1 by pulseColor.
 */
public final OverlayUpdateTask hideTask = new OverlayUpdateTask(this, 0); public final OverlayUpdateTask tintTask = new OverlayUpdateTask(this, 1);
public SkipOverlayController(Context context) { this.context = context; this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); }
/**
 * Colour and bold cover the whole text. The size span is skipped when sizeSp is 0 or less, and its
 * dip flag is true, so the size is in dp.
 */
public static SpannableStringBuilder styledText(int color, int sizeSp, String text, boolean bold) { SpannableStringBuilder builder = new SpannableStringBuilder(text); builder.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); if (sizeSp > 0) { builder.setSpan(new AbsoluteSizeSpan(sizeSp, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } if (bold) { builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } return builder; }
/**
 * The panel is clickable when the config flag tapPanelOpen (default true) is set or a tap action
 * exists. A config failure leaves clickability unchanged.
 */
public final void updateClickable() { if (this.panel == null) { return; } try { this.panel.setClickable(ReminderUtils.getConfig(this.context).optBoolean("tapPanelOpen", true) || this.action != null); } catch (Throwable ignored) {} }
/**
 * Position 2 pins top-left and 3 pins top-right, both 4 dp in and 10% of screen height down. Every
 * other value is centred at the top, 4% down. On a 2400 px tall screen that is 240 px for the
 * corners and 96 px centred.
 */
public final void applyPosition(WindowManager.LayoutParams params, int position) { int topCentreY = (int) (this.context.getResources().getDisplayMetrics().heightPixels * 0.04f); switch (position) { 
    case 2: 
        params.gravity = Gravity.TOP | Gravity.START; 
        params.x = dp(4); 
        params.y = (int) (this.context.getResources().getDisplayMetrics().heightPixels * 0.10f); 
        return; 
    case 3: 
        params.gravity = Gravity.TOP | Gravity.END; 
        params.x = dp(4); 
        params.y = (int) (this.context.getResources().getDisplayMetrics().heightPixels * 0.10f); 
        return; 
    default: 
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; 
        params.x = 0; 
        params.y = topCentreY; 
} }
/**
 * Starts at "0 次" with the same spans that showCount later rebuilds with the real total.
 */
public final TextView createCountView() { TextView countView = new TextView(this.context); SpannableStringBuilder builder = new SpannableStringBuilder(); builder.append(styledText(COLOR_LOG, 18, String.valueOf(0), true)); builder.append(styledText(Color.WHITE, 16, " 次", false)); countView.setText(builder); countView.setGravity(Gravity.CENTER); countView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return countView; }
/**
 * Rounds to the nearest pixel: 9 dp at density 2.75 is 24.75, plus 0.5 gives 25.25, truncated to
 * 25.
 */
public final int dp(int dp) { return (int) ((dp * this.context.getResources().getDisplayMetrics().density) + 0.5f); }
/**
 * Returns true only when it has just created and added the panel. It returns false when the panel
 * already existed (after moving it if needed) or when creation failed.
 */
public final boolean show() { 
    Context context = this.context; 
    WindowManager windowManager = this.windowManager; 
    if (windowManager == null) { 
        return false; 
    } 
    int pos = 0; 
    try { 
        pos = context.getSharedPreferences("overlay", Context.MODE_PRIVATE).getInt("pos", 0); 
    } catch (Throwable ignored) {} 
    // Maps 1 onto 0, which applyPosition places the same way, so switching between them causes no
    // window update.
    if (pos == 1) { 
        pos = 0; 
    } 
    if (this.panel != null) { 
        // If the relayout throws, lastPosition is left unchanged and the move is retried on the
        // next call.
        if (pos != this.lastPosition) {
            try {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) this.panel.getLayoutParams();
                applyPosition(params, pos);
                windowManager.updateViewLayout(this.panel, params);
                this.lastPosition = pos;
            } catch (Throwable ignored) {}
        }
        return false; 
    } 
    try { 
        LinearLayout panel = new LinearLayout(context); 
        this.panel = panel; 
        panel.setOrientation(LinearLayout.VERTICAL); 
        panel.setGravity(Gravity.CENTER); 
        panel.setPadding(dp(6), dp(4), dp(6), dp(4)); 
        panel.setMinimumWidth(dp(56)); 
        this.panelBackground = new GradientDrawable(); 
        this.panelBackground.setColor(COLOR_BG); 
        this.panelBackground.setCornerRadius(dp(9)); 
        // The border drawable paints panelBackground first, so later setColor calls on
        // panelBackground change the visible fill.
        this.borderDrawable = new SweepBorderDrawable(this.panelBackground, dp(9), dp(2));
        panel.setBackground(this.borderDrawable); 
        this.titleGroup = new LinearLayout(context); 
        this.titleGroup.setOrientation(LinearLayout.VERTICAL); 
        this.titleGroup.setGravity(Gravity.CENTER); 
        this.titleView = new TextView(context); 
        this.titleView.setGravity(Gravity.CENTER); 
        this.titleView.setSingleLine(true); 
        this.titleView.setMaxLines(1); 
        this.messageView = new TextView(context); 
        this.messageView.setGravity(Gravity.CENTER); 
        this.messageView.setMaxLines(1); 
        this.messageView.setEllipsize(TextUtils.TruncateAt.END); 
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        messageParams.topMargin = dp(1); 
        this.messageView.setLayoutParams(messageParams); 
        this.titleGroup.addView(this.titleView); 
        this.titleGroup.addView(this.messageView); 
        this.badgeRow = new LinearLayout(context); 
        this.badgeRow.setOrientation(LinearLayout.HORIZONTAL); 
        this.badgeRow.setGravity(Gravity.CENTER_VERTICAL); 
        this.badgeView = createBadgeView(); 
        this.countView = createCountView(); 
        this.badgeRow.addView(this.badgeView); 
        this.badgeRow.addView(this.countView); 
        panel.addView(this.titleGroup); 
        panel.addView(this.badgeRow); 
        panel.setOnClickListener(new ActionClickListener(this, 1)); 
        // 有悬浮窗权限时用应用悬浮层，否则退回无障碍悬浮层
        int type; 
        // TYPE_APPLICATION_OVERLAY exists only from API 26. Below that, or if the permission check
        // throws, the accessibility overlay type is used.
        if (Build.VERSION.SDK_INT >= 26) { 
            try { 
                type = Settings.canDrawOverlays(context) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY; 
            } catch (Throwable ignored) { 
                type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY; 
            } 
        } else { 
            type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY; 
        } 
        // FLAG_NOT_FOCUSABLE: the panel never takes key focus from the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT); 
        applyPosition(params, pos); 
        windowManager.addView(panel, params); 
        this.lastPosition = pos; 
        // The border animation starts once per drawable. Its ticker runs on the drawable's own
        // handler and is stopped by hide().
        if (this.borderDrawable != null && !this.borderDrawable.running) { 
            this.borderDrawable.running = true; 
            this.borderDrawable.handler.postDelayed(this.borderDrawable.ticker, 50L); 
        } 
        panel.setAlpha(0.0f); 
        panel.animate().alpha(1.0f).setDuration(180L).start(); 
        return true; 
    } catch (Throwable ignored) { 
        this.panel = null; 
        this.panelBackground = null; 
        return false; 
    } 
}
/**
 * PERSISTENT, GUARD_WAIT and IDLE panels stay on screen.
 */
public final void hideIfTransient() { if (this.panel != null && (this.state == STATE_TRANSIENT || this.state == STATE_HINT)) { hide(); } }
/**
 * Checks the clock as well as the state, so a hint whose 15 s window has passed stops blocking
 * even before hideTask runs.
 */
public final boolean isHintActive() { return this.panel != null && this.state == STATE_HINT && System.currentTimeMillis() < this.hintUntil; }
/**
 * Hidden until showCount gives it non-empty text. A 7 dp right margin separates it from the count.
 */
public final TextView createBadgeView() { TextView badge = new TextView(this.context); badge.setText(""); badge.setTextSize(18); badge.setIncludeFontPadding(false); badge.setGravity(Gravity.CENTER);
 badge.setVisibility(View.GONE); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.rightMargin = dp(7); badge.setLayoutParams(params); return badge; }
/**
 * Flashes the fill green only on the count view. Each call reposts tintTask, so rapid pulses
 * restart the 700 ms wait.
 */
public final void pulseColor() { 
    if (this.panelBackground == null || this.panel == null || this.state != STATE_IDLE) { 
        return; 
    } 
    try { 
        this.panelBackground.setColor(0xF02E7D32); 
        this.handler.removeCallbacks(this.tintTask); 
        this.handler.postDelayed(this.tintTask, 700L); 
    } catch (Throwable ignored) {} 
}
/**
 * Pending hide and tint tasks are cancelled first, so neither runs after the panel is removed.
 */
public final void hide() { 
    this.handler.removeCallbacks(this.hideTask); 
    this.handler.removeCallbacks(this.tintTask); 
    // With no panel, only the border animation and timers are reset, and state is left as it is.
    if (this.panel == null) { 
        this.panelBackground = null; 
        if (this.borderDrawable != null) { 
            this.borderDrawable.running = false; 
            this.borderDrawable.handler.removeCallbacks(this.borderDrawable.ticker); 
            this.borderDrawable = null; 
        } 
        this.expiresAt = 0; 
        this.hintUntil = 0; 
        return; 
    } 
    try { 
        if (this.borderDrawable != null) { 
            this.borderDrawable.running = false; 
            this.borderDrawable.handler.removeCallbacks(this.borderDrawable.ticker); 
            this.borderDrawable = null; 
        } 
        WindowManager windowManager = this.windowManager; 
        if (windowManager != null) { 
            // Removed synchronously, so the window is gone before the view fields are cleared.
            windowManager.removeViewImmediate(this.panel); 
        } 
        this.panel = null; 
        this.panelBackground = null; 
        this.titleGroup = null; 
        this.badgeRow = null; 
        this.titleView = null; 
        this.messageView = null; 
        this.badgeView = null; 
        this.countView = null; 
        this.action = null; 
        this.expiresAt = 0; 
        this.state = STATE_IDLE; 
        this.hintUntil = 0; 
        this.color = COLOR_BG; 
        this.titleText = null; 
        this.bodyText = null; 
    } catch (Throwable ignored) {} 
}
/**
 * A delay of 0 or less cancels any pending hide and keeps the panel until something else hides it.
 * A delay of 3000 posts hideTask and sets expiresAt to now + 3000.
 */
public final void scheduleHide(long delay) { 
    this.handler.removeCallbacks(this.hideTask); 
    if (delay <= 0) { 
        this.expiresAt = 0; 
    } else { 
        this.expiresAt = System.currentTimeMillis() + delay; 
        this.handler.postDelayed(this.hideTask, delay); 
    } 
}
/**
 * Does nothing while a hint is active. Otherwise it turns the panel into badge plus count: badge
 * "" with total 12 shows only "12 次".
 */
public final void showCount(String badge, int total, long delay) { 
    if (this.windowManager == null || isHintActive()) { 
        return; 
    } 
    boolean newPanel = show(); 
    // show() also returns false for a panel that already exists, so success is judged by panel
    // being non-null.
    if (this.panel == null) { 
        return; 
    } 
    try { 
        this.state = STATE_IDLE; 
        this.color = COLOR_BG; 
        this.panelBackground.setColor(COLOR_BG); 
        this.action = null; 
        this.titleText = null; 
        this.bodyText = null; 
        // A minimum width of 0 lets the compact count panel shrink below the 56 dp used for text
        // panels.
        this.panel.setMinimumWidth(0); 
        this.titleGroup.setVisibility(View.GONE); 
        this.badgeRow.setVisibility(View.VISIBLE); 
        this.badgeView.setText(badge); 
        this.badgeView.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE); 
        SpannableStringBuilder builder = new SpannableStringBuilder(); 
        builder.append(styledText(COLOR_LOG, 18, String.valueOf(total), true)); 
        builder.append(styledText(Color.WHITE, 16, " 次", false)); 
        this.countView.setText(builder); 
        updateClickable(); 
        if (newPanel) { 
            this.panel.setAlpha(0.0f); 
            this.panel.animate().alpha(1.0f).setDuration(180L).start(); 
        } 
        scheduleHide(delay); 
    } catch (Throwable ignored) {} 
}
/**
 * Replaces any content and, through hintUntil, blocks showCount, showOnce and non-important,
 * action-less showPanel calls for HINT_MS. green is copied into the border's altColors.
 */
public final void showHint(String text, boolean green) { 
    if (this.windowManager == null || text == null || text.isEmpty()) { 
        return; 
    } 
    boolean newPanel = show(); 
    if (this.panel == null) { 
        return; 
    } 
    // 按 green 切换描边配色，并让描边梯度重建
    if (this.borderDrawable != null && this.borderDrawable.altColors != green) {
        this.borderDrawable.altColors = green;
        this.borderDrawable.gradient = null;
        this.borderDrawable.invalidateSelf();
    }
    try { 
        this.state = STATE_HINT; 
        this.color = COLOR_BG; 
        this.panelBackground.setColor(COLOR_BG); 
        this.action = null; 
        this.titleText = null; 
        this.bodyText = null; 
        this.panel.setMinimumWidth(dp(56)); 
        this.badgeRow.setVisibility(View.GONE); 
        this.titleGroup.setVisibility(View.VISIBLE); 
        this.titleView.setText(styledText(Color.WHITE, 11, "声控助手", false)); 
        LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) this.messageView.getLayoutParams();
        // A fixed width gives the marquee a box to scroll in: at most 220 dp, less on narrow
        // screens. At density 2 and 720 px wide that is min(440, 720 − 96) = 440 px.
        messageParams.width = Math.min(dp(220), this.context.getResources().getDisplayMetrics().widthPixels - dp(48));
        this.messageView.setLayoutParams(messageParams); 
        this.messageView.setMaxLines(1); 
        this.messageView.setSingleLine(true); 
        this.messageView.setEllipsize(TextUtils.TruncateAt.MARQUEE); 
        this.messageView.setMarqueeRepeatLimit(-1); 
        // A marquee scrolls only while its view is selected.
        this.messageView.setSelected(true); 
        this.messageView.setText(styledText(COLOR_LOG, 14, text, true)); 
        this.messageView.post(new OverlayUpdateTask(this, 2)); 
        this.hintUntil = System.currentTimeMillis() + HINT_MS; 
        updateClickable(); 
        if (newPanel) { 
            this.panel.setAlpha(0.0f); 
            this.panel.animate().alpha(1.0f).setDuration(180L).start(); 
        } 
        scheduleHide(HINT_MS); 
        Log.i(TAG, "hintMarquee shown ms=" + HINT_MS); 
    } catch (Throwable ignored) {} 
}
/**
 * Never replaces a persistent panel, a panel with a tap action, or an active hint. An identical
 * title and content already waiting in STATE_GUARD_WAIT are not redrawn.
 */
public final void showOnce(String title, String content) { 
    if (this.windowManager == null || content == null || content.isEmpty()) { 
        return; 
    } 
    if (this.panel != null && (this.state == STATE_PERSISTENT || this.action != null)) { 
        return; 
    } 
    if (!isHintActive()) { 
        if (this.panel == null || this.state != STATE_GUARD_WAIT || !content.equals(this.message) || !title.equals(this.key)) { 
            // Delay 0 means no auto-hide. The PERSISTENT state that showPanel sets is then
            // overwritten with GUARD_WAIT, so the next showOnce call is not blocked by the
            // persistent check.
            showPanel(title, content, 0, false, null); 
            this.key = title; 
            this.message = content; 
            this.state = STATE_GUARD_WAIT; 
        } 
    } 
}
/**
 * Shows the message if it is important, has a tap action, no panel is up, the panel is not the
 * count view, or the count panel's hide time has passed. Only a count panel whose auto-hide is
 * still pending is kept.
 */
public final void showWithGuard(String title, String content, long delay, boolean important, AssistServiceTask tapAction) { 
    if (this.windowManager == null || content == null || content.isEmpty()) { 
        return; 
    } 
    if (important || tapAction != null || this.panel == null || this.state != STATE_IDLE || this.expiresAt <= System.currentTimeMillis()) { 
        showPanel(title, content, delay, important, tapAction); 
    } 
}
public final void showPanel(String title, String content, long delay, boolean important, Runnable tapAction) { 
    if (this.windowManager == null || content == null || content.isEmpty()) { 
        return; 
    } 
    // Important or actionable messages override an active hint, and others are dropped until it
    // ends.
    if (important || tapAction != null || !isHintActive()) { 
        boolean newPanel = show(); 
        if (this.panel == null) { 
            return; 
        } 
        // A delay of 0 or less gives a PERSISTENT panel with no auto-hide, and any positive delay
        // gives a TRANSIENT one.
        int newState = (delay <= 0) ? STATE_PERSISTENT : STATE_TRANSIENT; 
        try { 
            this.state = newState; 
            this.color = important ? COLOR_TAP : COLOR_BG; 
            this.panelBackground.setColor(this.color); 
            this.action = tapAction; 
            this.panel.setMinimumWidth(dp(56)); 
            // Undoes showHint's fixed width and marquee, so the message sizes to its content and
            // ends with an ellipsis.
            LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) this.messageView.getLayoutParams(); 
            messageParams.width = LinearLayout.LayoutParams.WRAP_CONTENT; 
            this.messageView.setLayoutParams(messageParams); 
            this.messageView.setSingleLine(false); 
            this.messageView.setMaxLines(1); 
            this.messageView.setEllipsize(TextUtils.TruncateAt.END); 
            this.messageView.setSelected(false); 
            this.badgeRow.setVisibility(View.GONE); 
            this.titleGroup.setVisibility(View.VISIBLE); 
            this.titleView.setText(styledText(Color.WHITE, 11, title, false)); 
            // Important messages get a light red text colour over the COLOR_TAP fill.
            this.messageView.setText(styledText(important ? 0xFFFFB4AB : COLOR_LOG, 14, content, true)); 
            this.titleText = title; 
            this.bodyText = content; 
            updateClickable(); 
            if (newPanel) { 
                this.panel.setAlpha(0.0f); 
                this.panel.animate().alpha(1.0f).setDuration(180L).start(); 
            } 
            scheduleHide(delay); 
        } catch (Throwable ignored) {} 
    } 
}
}
