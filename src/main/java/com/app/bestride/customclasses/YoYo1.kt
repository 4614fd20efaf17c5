/*
 * Passes a fresh animator from Techniques1 to the library's YoYo.with, so callers chain the usual
 * composer calls.
 */
package com.app.bestride.customclasses

import com.daimajia.androidanimations.library.YoYo

/** YoYo for the app's own Techniques1: `with` hands back the library's composer. */
object YoYo1 {

    fun with(technique: Techniques1): YoYo.AnimationComposer = YoYo.with(technique.getAnimator())
}
