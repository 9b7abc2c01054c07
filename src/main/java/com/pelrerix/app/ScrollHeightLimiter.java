/*
 * Runnable that caps a ScrollView's height at 55% of the screen height when its TextView has
 * measured taller than that, and otherwise leaves the layout alone.
 */
package com.pelrerix.app;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScrollHeightLimiter implements Runnable {
public final Context context;
public final TextView textView;
public final ScrollView scrollView;
public ScrollHeightLimiter(Context context, TextView textView, ScrollView scrollView) { this.context = context; this.textView = textView; this.scrollView = scrollView; }
 /**
  * getMeasuredHeight is 0 before the first measure pass, so running earlier changes nothing. On a
  * 2000 px tall screen the cap is 1100 px.
  */
 @Override
 public final void run() { int maxH = (int) (this.context.getResources().getDisplayMetrics().heightPixels * 0.55f); if (this.textView.getMeasuredHeight() > maxH) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH); this.scrollView.setLayoutParams(lp); this.scrollView.requestLayout(); } }
}
