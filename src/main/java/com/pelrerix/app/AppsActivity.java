/*
 * Shows the DramaAppUtils app picker as soon as the activity is created, passing a new
 * TaskRunnable and an AppsDismissListener; if that call throws, the activity finishes at once.
 */
package com.pelrerix.app;

import android.app.Activity;

public class AppsActivity extends Activity {
    @Override public final void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        try {
            DramaAppUtils.showAppPicker(this, new TaskRunnable(0), new AppsDismissListener(this));
        } catch (Throwable t) {
            finish();
        }
    }
}
