/*
 * Handles checked changes for two switches on MainActivity, chosen by mode: mode 0 drives
 * toggleSwitch for the accessibility service, and mode 1 or any other value drives
 * overlayPanelSwitch. When the code forces a switch back on, it sets suppressOverlaySwitch around
 * setChecked so the listener's own re-entry does nothing. Turning off a switch whose feature is
 * active is not applied at once. The switch is reverted and a confirm dialog is shown, and its
 * positive button goes to MainDialogClickListener.
 */
package com.pelrerix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Toast;

public final class MainSwitchListener implements CompoundButton.OnCheckedChangeListener {
public final int mode;
public final MainActivity activity;
public MainSwitchListener(MainActivity mainActivity, int mode) { this.mode = mode; this.activity = mainActivity; }
 @Override
 public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) { switch (this.mode) { 
    case 0: 
        // setChecked from code fires this listener again, and this flag makes that call a no-op.
        if (!this.activity.suppressOverlaySwitch) { 
            boolean accOn = this.activity.isAccessibilityEnabled(); 
            if (checked) { 
                // The service is not enabled yet, so GuideActivity opens and the switch stays as
                // the user set it.
                if (!accOn) { 
                    this.activity.startActivity(new Intent(this.activity, GuideActivity.class)); 
                } else { 
                    // The service is enabled. A status of "on-dead" offers the heal dialog, and
                    // any other status only shows a toast. In both cases the switch is set back to
                    // checked.
                    if ("on-dead".equals(this.activity.computeServiceStatus())) { 
                        this.activity.showHealDialog(); 
                    } else { 
                        Toast.makeText(this.activity, "服务已经在运行了，不用再开", Toast.LENGTH_SHORT).show(); 
                    } 
                    this.activity.suppressOverlaySwitch = true; 
                    this.activity.toggleSwitch.setChecked(true); 
                    this.activity.suppressOverlaySwitch = false; 
                } 
            } else { 
                // The switch is held on, and the service is turned off only through the dialog's
                // confirm button (MainDialogClickListener mode 2). If accessibility is already
                // off, the unchecked state is kept with no dialog.
                if (accOn) { 
                    this.activity.suppressOverlaySwitch = true; 
                    this.activity.toggleSwitch.setChecked(true); 
                    this.activity.suppressOverlaySwitch = false; 
                    new AlertDialog.Builder(this.activity).setTitle("确定要关闭吗？").setMessage("关闭后所有辅助动作立即停止，看视频时不会再自动处理广告、声控也不再响应。").setPositiveButton("确定关闭", new MainDialogClickListener(this.activity, 2)).setNegativeButton("取消", null).show(); 
                } 
            } 
        } 
        return; 
    case 1: 
    default: 
        if (!this.activity.suppressOverlaySwitch) { 
            // The "panel" preference defaults to true, so turning off a panel that is on needs
            // confirmation (mode 5) while the switch stays checked.
            if (!checked && this.activity.getSharedPreferences("overlay", Context.MODE_PRIVATE).getBoolean("panel", true)) { 
                this.activity.suppressOverlaySwitch = true; 
                this.activity.overlayPanelSwitch.setChecked(true); 
                this.activity.suppressOverlaySwitch = false; 
                new AlertDialog.Builder(this.activity).setTitle("确定要关闭操作面板吗？").setMessage("关闭后看视频时不再常驻显示操作看板，只在每次完成动作的瞬间提示 5 秒。\n\n随时可以再打开。").setPositiveButton("确定关闭", new MainDialogClickListener(this.activity, 5)).setNegativeButton("取消", null).show(); 
            } else { 
                this.activity.setOverlayPanel(checked); 
                if (checked) { 
                    try {
                        // After the panel is enabled, the overlay permission is suggested only
                        // when it is missing. Any exception from the check is ignored.
                        if (!Settings.canDrawOverlays(this.activity)) { 
                            new AlertDialog.Builder(this.activity).setTitle("可选：让提醒直接浮在视频上").setMessage("不开也不影响看板、自动翻页和服务运行。\n\n开了之后，更新提醒 / 服务异常提醒会直接盖在视频画面上，不用去通知栏翻。打开只需一次（约 10 秒）。").setPositiveButton("去开启", new MainDialogClickListener(this.activity, 6)).setNegativeButton("不用了", null).show(); 
                        } 
                    } catch (Exception ignored) { 
                    } 
                } 
            } 
        } 
        return; 
} 
 }
}
