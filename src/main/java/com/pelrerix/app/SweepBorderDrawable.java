/*
 * Drawable that paints the wrapped GradientDrawable as the fill, then a dashed rounded-rectangle
 * stroke coloured by a five-stop SweepGradient around the centre of the bounds. The shader is
 * cached in gradient and rebuilt when the size changes or gradient is cleared, with altColors
 * choosing the palette. handler, ticker and running are driven from outside: SkipOverlayController
 * posts ticker and clears running to stop it.
 */
package com.pelrerix.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * 圆角虚线流光描边：先绘制外层 GradientDrawable 作为背景，再用 SweepGradient 着色的虚线描边 RoundRect。
 */
public final class SweepBorderDrawable extends Drawable {

    public final GradientDrawable bg;
    public final float radius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BorderTickTask ticker = new BorderTickTask(this, 0);
    public boolean running = false;
    public float phase = 0f;
    public SweepGradient gradient;
    public int lastW = 0, lastH = 0;
    /** true 时使用暖色配色。 */
    public boolean altColors = false;

    public SweepBorderDrawable(GradientDrawable bg, float radius, float strokeWidth) {
        this.bg = bg;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Dashes are 4 stroke widths long with gaps of 2.5. A 6 px stroke gives 24 px on and 15 px
        // off.
        paint.setPathEffect(new DashPathEffect(
                new float[]{strokeWidth * 4f, strokeWidth * 2.5f}, 0));
        this.radius = radius;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        bg.setBounds(b);
        bg.draw(canvas);

        // Empty bounds still draw the fill but skip the stroke, so no gradient is built for a
        // zero-size box.
        if (b.width() <= 0 || b.height() <= 0) return;

        // The shader is rebuilt only when the bounds change (onBoundsChange clears gradient) or
        // gradient was set to null, such as after a palette switch. It is not rebuilt on every frame.
        if (gradient == null || b.width() != lastW || b.height() != lastH) {
            lastW = b.width();
            lastH = b.height();
            // The centre is in absolute canvas coordinates, so bounds with left 10 and width 100
            // give cx 60.
            int cx = lastW / 2 + b.left, cy = lastH / 2 + b.top;
            int[] colors = altColors
                    ? new int[]{0xFFFFB74D, 0xFFFF8A65, 0xFFFF7043, 0xFFFFCA28, 0xFFFFB74D}
                    : new int[]{0xFF7CE0A8, 0xFF64B5F6, 0xFFBA68C8, 0xFFFFB74D, 0xFF7CE0A8};
            float[] pos;
            if (altColors) {
                // 首尾同色，整圈循环无硬边
                pos = new float[]{0f, 0.25f, 0.5f, 0.75f, 1f};
            } else {
                // Both palettes use the same evenly spaced stops, one per colour.
                pos = new float[]{0f, 0.25f, 0.5f, 0.75f, 1f};
            }
            gradient = new SweepGradient(cx, cy, colors, pos);
            paint.setShader(gradient);
        }

        // The stroke is drawn centred on the path, so insetting by half its width plus 0.5 px
        // keeps it inside the bounds. A 6 px stroke insets 3.5 px.
        float half = paint.getStrokeWidth() / 2f + 0.5f;
        RectF r = new RectF(b.left + half, b.top + half,
                b.right - half, b.bottom - half);
        canvas.drawRoundRect(r, radius, radius, paint);
    }

    /** A move keeps the size but shifts the absolute sweep centre, so the shader is rebuilt. */
    @Override protected void onBoundsChange(Rect bounds) { gradient = null; }

    /**
     * Alpha and colour filter are forwarded to both the fill and the stroke paint.
     */
    @Override public void setAlpha(int alpha) { bg.setAlpha(alpha); paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { bg.setColorFilter(cf); paint.setColorFilter(cf); }
    /**
     * Reported as translucent because the rounded corners and dash gaps leave pixels uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
