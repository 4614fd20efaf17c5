/*
 * Maps each slide-in to a factory for its animator, which YoYo1 hands to the animation library.
 */
package com.app.bestride.customclasses

import com.daimajia.androidanimations.library.BaseViewAnimator

/** The splash's own slide-ins; each play gets a fresh animator. */
enum class Techniques1(private val animator: () -> BaseViewAnimator) {
    SlideInLeft({ SlideInLeftAnimator1() }),
    SlideInRight({ SlideInRightAnimator1() });

    fun getAnimator(): BaseViewAnimator = animator()
}
