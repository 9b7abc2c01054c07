package com.pelrerix.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 锁屏上也能看到的提醒：无障碍已开启但服务没连上时显示，否则立即关闭（服务正常时闹钟再排一次）。 */
public class ReminderActivity extends Activity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        boolean enabled = AssistService.isEnabled(this);
        if (!enabled || AssistService.instance != null) {
            // The service is fine: while accessibility stays on, check again in an hour.
            if (enabled) ReminderScheduler.scheduleAlarms(getApplicationContext());
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= 27) {
            ReminderWindowFlags.enableShowWhenLocked(this);
            ReminderWindowFlags.enableTurnScreenOn(this);
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("声控助手的后台服务停了");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        page.addView(title);
        TextView body = new TextView(this);
        body.setText("无障碍还开着，但服务没在运行，看视频时不会自动翻页、声控也不响应。点「去修复」回到助手重新开启。");
        body.setTextSize(15);
        body.setPadding(0, pad / 2, 0, pad);
        page.addView(body);
        Button fix = new Button(this);
        fix.setText("去修复");
        fix.setOnClickListener(new ReminderButtonListener(this, 0));
        page.addView(fix);
        Button later = new Button(this);
        later.setText("稍后提醒");
        later.setOnClickListener(new ReminderButtonListener(this, 1));
        page.addView(later);
        setContentView(page);
    }
}
