package com.pelrerix.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One card over other apps (title, body, two buttons). Without the overlay permission nothing
 * shows, and the notification stays the only prompt.
 */
public abstract class ReminderOverlay {
    public static volatile boolean showing = false;
    public static View card;
    public static WindowManager windowManager;

    /** Runs showOverlayNow on the main thread and waits for it (at most 5 s). */
    public static void show(Context ctx, String title, String body, String positive, String negative,
                            boolean cancelable, LaunchUpdateRunnable onPositive, AssistDelayTask onNegative) {
        CountDownLatch latch = new CountDownLatch(1);
        OverlayShowRunnable r = new OverlayShowRunnable(ctx, title, body, positive, negative, cancelable,
                onPositive, onNegative, latch);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(r);
        try { latch.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }

    public static void showOverlayNow(Context ctx, String title, String body, String positive, String negative,
                                      boolean cancelable, Runnable onPositive, Runnable onNegative) {
        if (showing || !Settings.canDrawOverlays(ctx)) return;
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (18 * d), (int) (16 * d), (int) (18 * d), (int) (12 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(14 * d);
        box.setBackground(bg);
        TextView t = new TextView(ctx);
        t.setText(title);
        t.setTextSize(17);
        t.setTextColor(0xFF1B2B20);
        box.addView(t);
        TextView b = new TextView(ctx);
        b.setText(body);
        b.setTextSize(14);
        b.setTextColor(0xFF444444);
        b.setPadding(0, (int) (8 * d), 0, (int) (8 * d));
        box.addView(b);
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.END);
        Button no = new Button(ctx);
        no.setText(negative);
        no.setOnClickListener(new OverlayDismissListener(false, ctx, onNegative));
        row.addView(no);
        Button yes = new Button(ctx);
        yes.setText(positive);
        yes.setTextColor(Color.WHITE);
        yes.setBackgroundColor(0xFF07A854);
        yes.setOnClickListener(new OverlayDismissListener(false, ctx, onPositive));
        row.addView(yes);
        box.addView(row);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.9f), WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(box, lp);
        card = box;
        showing = true;
    }

    public static void dismissOverlay() {
        View v = card;
        card = null;
        showing = false;
        if (v != null) {
            try { windowManager.removeView(v); } catch (Throwable ignored) {}
        }
    }
}
