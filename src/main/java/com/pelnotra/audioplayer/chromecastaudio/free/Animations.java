package com.pelnotra.audioplayer.chromecastaudio.free;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animates a view's layout height, to open or close a panel.
 */
public class Animations {
    public static void expand(View v, int targetHeight) {
        animateHeight(v, targetHeight);
    }

    public static void collapse(View v, int targetHeight) {
        animateHeight(v, targetHeight);
    }

    // Moves layoutParams.height from the current height to targetHeight (px)
    private static void animateHeight(final View v, int targetHeight) {
        // Starts from the view's current measured height, so a view not laid out yet (height 0)
        // opens from zero. Expand and collapse differ only in the target passed in.
        ValueAnimator animator = ValueAnimator.ofInt(v.getHeight(), targetHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
    }
}
