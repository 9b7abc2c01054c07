package com.pelrerix.app;

import android.graphics.Rect;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * After a landscape tap, checks whether audio reached the wanted state, logs the nodes under the
 * tap point, and retries or reports.
 */
public final class LandingProbeTask implements Runnable {
    public final AssistService service;
    public final String action;
    public final int posX;
    public final int posY;
    public final int attempt;
    public final boolean wantPlaying;
    /**
     * y and x keep the caller's order and are passed back unchanged to landscapeTapVoice; posX and
     * posY are only the hit-test point.
     */
    public final int y;
    public final int x;
    public LandingProbeTask(final AssistService s, final String action, final int posX, final int posY,
                     final int attempt, final boolean wantPlaying, final int y, final int x) {
        this.service = s;
        this.action = action;
        this.posX = posX;
        this.posY = posY;
        this.attempt = attempt;
        this.wantPlaying = wantPlaying;
        this.y = y;
        this.x = x;
    }

    @Override
    public final void run() {
        boolean now = service.isMusicActive();

        // 记录点击位置下的节点，便于排查
        AccessibilityNodeInfo landRoot = service.getRootInActiveWindow();
        if (landRoot == null) {
            Log.i("Assist", "voiceAction " + action + " land nodes root=null");
        } else {
            ArrayList landHits = new ArrayList();
            try {
                Rect rr = new Rect();
                landRoot.getBoundsInScreen(rr);
                ArrayDeque q = new ArrayDeque();
                q.add(landRoot);
                int seen = 0;
                // Breadth-first walk capped at 1,500 nodes, with at most 16 hits logged, so huge
                // trees keep the log bounded.
                while (!q.isEmpty() && seen < 1500) {
                    AccessibilityNodeInfo nn = (AccessibilityNodeInfo) q.poll();
                    seen++;
                    Rect br = new Rect();
                    nn.getBoundsInScreen(br);
                    if (br.contains(posX, posY) && landHits.size() < 16) {
                        CharSequence dd = nn.getContentDescription();
                        CharSequence tt = nn.getText();
                        String cn = nn.getClassName() == null ? "?" : nn.getClassName().toString();
                        landHits.add(cn.replace("android.widget.", "").replace("android.view.", "") + "|"
                                + br.toShortString() + "|clk=" + nn.isClickable() + "|d=" + (dd != null ? dd : "") + "|t=" + (tt != null ? tt : ""));
                    }
                    for (int ci = 0, cc = nn.getChildCount(); ci < cc; ci++) {
                        AccessibilityNodeInfo ch = nn.getChild(ci);
                        if (ch != null) q.add(ch);
                    }
                    // Each child fetched by getChild is released once walked; the root in finally.
                    if (nn != landRoot) nn.recycle();
                }
                while (!q.isEmpty()) ((AccessibilityNodeInfo) q.poll()).recycle();
                Log.i("Assist", "voiceAction " + action + " land nodes root=" + rr.toShortString()
                        + " seen=" + seen + " centerHits=" + landHits);
            } catch (Throwable lt) {
                Log.w("Assist", "land logCenterNodes: " + lt);
            } finally {
                // Recycled in finally so the root is released even when the walk throws.
                try { landRoot.recycle(); } catch (Throwable ignore) { /* ignore */ }
            }
        }

        Log.i("Assist", "voiceAction " + action + " land probe#" + attempt
                + " audio=" + now + " want=" + wantPlaying);
        // Audio matching the wanted state counts as success: the state is stored in voicePlaying
        // and voiceVerified is set.
        if (now == wantPlaying) {
            AssistService.voicePlaying = wantPlaying;
            AssistService.voiceVerified = true;
            StatReporter.recordAction(service, action);
            service.showSwipeCounter(action);
            Toast.makeText(service, wantPlaying ? "已继续播放" : "已暂停", Toast.LENGTH_SHORT).show();
        } else if (attempt < 2) {
            service.landscapeTapVoice(action, wantPlaying, y, x, attempt + 1);
        } else {
            // Giving up still records the action and shows the counter, but clears voiceVerified.
            AssistService.voiceVerified = false;
            StatReporter.recordAction(service, action);
            service.showSwipeCounter(action);
            Toast.makeText(service, "点了没反应，再喊一次", Toast.LENGTH_SHORT).show();
        }
    }
}
