package com.pelrerix.app;

import android.animation.ValueAnimator;

public final class MainAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;

    public MainAnimatorListener(MainActivity act) {
        this.activity = act;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        MainActivity act = this.activity;
        NewBadgeSpan span = act.orbSpan;
        if (span != null) {
            span.alpha = ((Float) anim.getAnimatedValue()).floatValue();
            act.autoModeButton.invalidate();
        }
    }
}
