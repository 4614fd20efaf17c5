/*
 * Stores a string, a boolean and a float through SharedPreferance and reads each back with a
 * default of the same type. Then it deletes one key and checks that only that key falls back to
 * its default.
 */
package org.qualario.commonlibrary.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SharedPreferanceTest {
    @Test
    fun valuesComeBackWithTheirTypeAndDeletedOnesFallBackToTheDefault() {
        SharedPreferance.setValue("user", "{\"id\":7}")
        SharedPreferance.setValue("keepMeSignedIn", true)
        SharedPreferance.setValue("latitude", -33.87f)
        assertEquals("{\"id\":7}", SharedPreferance.getValue("user", ""))
        assertEquals(true, SharedPreferance.getValue("keepMeSignedIn", false))
        // Compared through toString: -33.87f widened straight to double is about -33.8699989, off
        // by more than the 1e-6 tolerance, while its text "-33.87" parses back exactly.
        assertEquals(-33.87, SharedPreferance.getValue("latitude", 0.0f).toString().toDouble(), 1e-6)
        assertEquals(false, SharedPreferance.getValue("isShowGuideline", false))

        SharedPreferance.deletePreference("user")
        assertEquals("", SharedPreferance.getValue("user", ""))
        assertEquals(true, SharedPreferance.getValue("keepMeSignedIn", false))
    }
}
