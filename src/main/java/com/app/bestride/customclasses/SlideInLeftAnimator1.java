/*
 * Slides a view in from the left by moving translationX from minus the parent's width to zero.
 * Alpha stays at 1 throughout.
 */
package com.app.bestride.customclasses;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.BaseViewAnimator;

public class SlideInLeftAnimator1 extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // The start offset is the parent's full width, so the view begins just past the parent's
        // left edge. A parent width of 0 gives no slide.
        float startX = parent.getWidth();
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 1f, 1f),
                ObjectAnimator.ofFloat(target, "translationX", -startX,  0)
        );
    }
}
