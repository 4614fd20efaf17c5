package org.qualario.commonlibrary.halper

import android.app.Activity
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToastHelperTest {
    @Test
    fun newestMessageReplacesTheShownOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ToastHelper.showMessage(activity, "first")
        val first = ShadowToast.getLatestToast()
        ToastHelper.showMessage(activity, "second")
        assertEquals("second", ShadowToast.getTextOfLatestToast())
        assertEquals(true, org.robolectric.Shadows.shadowOf(first).isCancelled)
    }
}
