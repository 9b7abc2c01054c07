/*
 * Runnable that fetches notices with the enabled flag, which is always true. It clears
 * NoticeManager.ready afterwards, even if the fetch throws.
 */
package com.pelrerix.app;

import android.content.Context;

public final class LaunchTask implements Runnable {
    public final Context context;
    public final boolean enabled;

    public LaunchTask(Context ctx) {
        this.context = ctx;
        this.enabled = true;
    }

    @Override
    public void run() {
        try {
            NoticeManager.fetchNotices(context, enabled);
        } finally {
            NoticeManager.ready = false;
        }
    }
}
