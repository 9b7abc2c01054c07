package com.pelrerix.app;

import android.graphics.Matrix;
import android.graphics.Rect;

// 流光描边的节拍：按 phase 旋转渐变，每 50 ms 一帧，running 为假时停止
public final class BorderTickTask implements Runnable {
    public final SweepBorderDrawable drawable;
    public final int kind;

    public BorderTickTask(SweepBorderDrawable d, int kind) { this.drawable = d; this.kind = kind; }

    @Override public void run() {
        SweepBorderDrawable d = drawable;
        if (!d.running) return;
        if (d.gradient != null) {
            Rect b = d.getBounds();
            Matrix m = new Matrix();
            m.setRotate(d.phase, b.left + b.width() / 2, b.top + b.height() / 2);
            d.gradient.setLocalMatrix(m);
        }
        // 6 degrees a tick: one turn in 3 s.
        d.phase = (d.phase + 6f) % 360f;
        d.invalidateSelf();
        d.handler.postDelayed(this, 50L);
    }
}
