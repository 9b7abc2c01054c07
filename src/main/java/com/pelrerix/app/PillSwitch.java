/*
 * Draws a Switch by hand in onDraw, and since super.onDraw is never called, none of the stock look
 * appears. The width inside padding picks the layout. Under 120dp it draws a fixed-height pill
 * with a centred status label and no knob. Otherwise it draws a full-height track with a white
 * knob on the checked side and the label centred in the space that is left. Track colour and label
 * text follow isChecked and the warn flag, which setWarn changes before triggering a redraw.
 */
package com.pelrerix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 胶囊样式开关：按宽度在紧凑/宽版两种样式间切换。
 */
public final class PillSwitch extends Switch {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF();
    public final float density;
    public final float pillHeight;
    /**
     * warn alters the drawing only while the switch is checked; the unchecked drawings ignore it.
     */
    public boolean warn = false;

    public PillSwitch(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        density = ctx.getResources().getDisplayMetrics().density;
        // The compact pill is always 30dp tall, whatever the view height.
        pillHeight = 30 * density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(13 * density);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        knobPaint.setColor(Color.WHITE);
        knobPaint.setStyle(Paint.Style.FILL);
    }

    @Override public final void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float pw = w;
        float dp = density;
        Paint tp = textPaint;
        Paint tkp = trackPaint;
        RectF tr = trackRect;

        // The threshold is in pixels, scaled by density: at density 3, a content width under 360
        // px takes the compact path.
        if (pw < 120 * dp) {
            float pillH = this.pillHeight;
            // Centres the pill vertically: with h=100 and pillH=90, vOff is 5. When h is less than
            // the pill height, vOff turns negative and the pill extends past the top padding.
            int vOff = (h - (int) pillH) / 2;
            tr.set(
                getPaddingLeft(), getPaddingTop() + vOff,
                getPaddingLeft() + w, getPaddingTop() + vOff + pillH
            );
            tkp.setColor(
                warn && isChecked() ? 0xFFE65100
                : (isChecked() ? 0xFF07A854 : 0xFFA6AEBA)
            );
            float r2 = pillH / 2f;
            canvas.drawRoundRect(tr, r2, r2, tkp);
            float cx = tr.centerX();
            float cy = tr.centerY();
            // A baseline at cy minus half of ascent plus descent centres the glyphs, because
            // ascent is negative: ascent -30 and descent 8 give fm -22 and a baseline of cy+11.
            float fm = tp.ascent() + tp.descent();
            tp.setTextSize(13 * dp);
            tp.setColor(Color.WHITE);
            canvas.drawText(
                warn && isChecked() ? "服务异常" : (isChecked() ? "已开启" : "未启用"),
                cx, cy - fm / 2, tp
            );
            return;
        }

        float padding = 5 * dp;
        float pad2 = padding * 2;
        float rr = h / 2f;
        // The knob diameter is the track height minus 5dp of padding on each side, and a corner
        // radius of h/2 makes both track ends fully round.
        float kw = h - pad2;
        tr.set(
            getPaddingLeft(), getPaddingTop(),
            getPaddingLeft() + pw, getPaddingTop() + h
        );
        tkp.setColor(
            warn && isChecked() ? 0xFFE65100
            : (isChecked() ? 0xFF07A854 : 0xFFFF8A1E)
        );
        canvas.drawRoundRect(tr, rr, rr, tkp);
        float cy = tr.centerY();
        Paint kp = knobPaint;
        if (isChecked()) {
            // When checked, the knob sits at the right end and the label centres in the space to
            // its left. With pw=600, h=120 and dp=3, padding is 15 and kw is 90, which puts the
            // knob centre at left+540 and the label centre at left+255.
            float kl = tr.right - padding - kw;
            float kr = kw / 2f;
            canvas.drawCircle(kl + kr, cy, kr, kp);
            float textStart = tr.left + padding;
            float cx = ((pw - pad2 - kw) / 2f) + textStart;
            tp.setColor(Color.WHITE);
            // The warn label is drawn at 13dp instead of 15dp.
            tp.setTextSize((warn ? 13 : 15) * dp);
            String label = warn ? "服务异常" : "已开启";
            float ts = tp.getTextSize();
            float fm = tp.ascent() + tp.descent();
            canvas.drawText(label, cx, cy - fm / 2, tp);
            tp.setTextSize(ts);
        } else {
            // The unchecked case mirrors the checked one, with the knob at the left and textStart
            // just past it. The same numbers put the knob centre at left+60 and the label centre
            // at left+345.
            float kl = tr.left + padding;
            float kr = kw / 2f;
            canvas.drawCircle(kl + kr, cy, kr, kp);
            float textStart = tr.left + padding + kw;
            float cx = ((pw - pad2 - kw) / 2f) + textStart;
            tp.setColor(Color.WHITE);
            tp.setTextSize(15 * dp);
            float ts = tp.getTextSize();
            float fm = tp.ascent() + tp.descent();
            canvas.drawText("去开启", cx, cy - fm / 2, tp);
            tp.setTextSize(ts);
        }
    }

    /**
     * Returns early when the value is unchanged, so repeated calls queue no redraw; invalidate
     * makes onDraw run again with the new flag.
     */
    public void setWarn(boolean w) {
        if (warn == w) return;
        warn = w;
        invalidate();
    }
}
