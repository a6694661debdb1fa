package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Point;

/** Moves a CircleMenu's items between the center of its floating button and the circle. */
public class CircleMenuAnimationHandler {
    private final DraggableFloatingWindow button;

    public CircleMenuAnimationHandler(DraggableFloatingWindow button) {
        this.button = button;
    }

    Point getCenter() {
        return new Point(button.getCenterX(), button.getCenterY());
    }

    ValueAnimator animate(final CircleMenu menu, float from, float to, final Runnable end) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(200L);
        animator.addUpdateListener(animation -> menu.layout((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                end.run();
            }
        });
        animator.start();
        return animator;
    }
}
