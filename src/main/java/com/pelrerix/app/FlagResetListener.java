/*
 * Resets a static busy flag on UpdateAssistant when a dialog is dismissed: mode 0 clears
 * downloadInProgress and any other mode clears updateRunning.
 */
package com.pelrerix.app;

import android.content.DialogInterface;

public final class FlagResetListener implements DialogInterface.OnDismissListener {
    public final int mode;

    public FlagResetListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                UpdateAssistant.downloadInProgress = false;
                break;
            default:
                UpdateAssistant.updateRunning = false;
                break;
        }
    }
}
