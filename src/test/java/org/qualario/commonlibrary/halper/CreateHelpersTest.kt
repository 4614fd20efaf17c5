/*
 * Checks that the code-printing helpers log only the source for the call at hand: after two
 * printFragment or two printWebFields calls, the newest log line holds nothing carried over from
 * the first call.
 */
package org.qualario.commonlibrary.halper

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CreateHelpersTest {
    /**
     * Gives the newest message under the tag; last() throws NoSuchElementException when nothing
     * was logged under it.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    @Test
    fun eachPrintLogsOnlyTheSourceItWasAskedFor() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CreateFragmentHelper.getInstance().printFragment(activity, "FirstFragment", "fragment_first", "first", "FIRST")
        CreateFragmentHelper.getInstance().printFragment(activity, "SecondFragment", "fragment_second", "second", "SECOND")
        val fragment = ShadowLog.getLogsForTag("Fragment").map { it.msg }.last { it.contains("class ") }
        assertFalse(fragment.contains("FirstFragment"))
        assertEquals(1, Regex("class SecondFragment ").findAll(fragment).count())

        CreateWebFieldsHelper.printWebFields("{\"userId\":1}", activity)
        CreateWebFieldsHelper.printWebFields("{\"cardToken\":\"t\"}", activity)
        // The whole message is the second JSON's one key, so userId from the first call must not
        // appear in it.
        assertEquals("val CARDTOKEN=\"cardToken\"\n", lastLog("WebFields"))
    }
}
