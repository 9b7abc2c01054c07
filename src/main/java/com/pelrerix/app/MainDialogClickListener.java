package com.pelrerix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Confirm buttons of the main screen: 2 the service disables itself (with no live service, the
 * accessibility settings open, where the user turns it off), 5 the panel is turned off,
 * 6 opens the overlay permission page, 7 (修复) opens the accessibility settings.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainDialogClickListener(MainActivity act, int kind) { this.activity = act; this.kind = kind; }

    @Override public void onClick(DialogInterface dialog, int which) {
        MainActivity act = activity;
        switch (kind) {
            case 2: {
                AssistService s = AssistService.instance;
                if (s != null) s.disableSelf();
                else act.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                act.refreshServiceState();
                break; }
            case 5:
                act.setOverlayPanel(false);
                act.suppressOverlaySwitch = true;
                act.overlayPanelSwitch.setChecked(false);
                act.suppressOverlaySwitch = false;
                break;
            case 6:
                act.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + act.getPackageName())));
                break;
            case 7:
                act.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
        }
    }
}
