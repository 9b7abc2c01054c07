package com.pelrerix.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

/**
 * Draws a rounded "NEW" pill in place of the spanned text.
 */
public final class NewBadgeSpan extends ReplacementSpan {
  public float alpha = 1f;
  public final int marginLeft, padding, vpad;
  public final float textScale = 0.66f;
  public NewBadgeSpan(int marginLeft, int padding, int vpad) {
    this.marginLeft = marginLeft; this.padding = padding; this.vpad = vpad;
  }
  @Override public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Paint p = new Paint(paint);
    // This paint setup must match the one in draw, or the reserved width and the drawn pill
    // differ.
    p.setTextSize(paint.getTextSize() * textScale);
    p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    p.setAntiAlias(true);
    float w = p.measureText("NEW");
    // Text width plus padding on both sides plus left margin, e.g. 30 px text, padding 6, margin 4
    // gives 46.
    return Math.round(w + padding * 2 + marginLeft);
  }
  @Override public final void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                             int top, int y, int bottom, Paint paint) {
    Paint p = new Paint(paint);
    p.setTextSize(paint.getTextSize() * textScale);
    p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    p.setAntiAlias(true);
    float w = p.measureText("NEW");
    float h = p.getTextSize() + vpad * 2;
    // Vertical centre of the surrounding glyphs: baseline plus the midpoint of ascent (negative)
    // and descent.
    float cy = y + (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f;
    RectF r = new RectF(x + marginLeft, cy - h / 2f, w + padding * 2 + (x + marginLeft), cy + h / 2f);
    // alpha 0..1 maps to 0..255 for fill and text alike; out-of-range values are not clamped.
    int a = Math.round(alpha * 255f);
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.argb(a, 0xF4, 0x51, 0x1E));
    // A radius of half the height gives fully round ends.
    canvas.drawRoundRect(r, h / 2f, h / 2f, p);
    p.setColor(Color.argb(a, 0xFF, 0xFF, 0xFF));
    p.setTextAlign(Paint.Align.LEFT);
    float baseline = cy - (p.getFontMetrics().ascent + p.getFontMetrics().descent) / 2f;
    canvas.drawText("NEW", r.left + padding, baseline, p);
  }
}
