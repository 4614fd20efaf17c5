/*
 * Runs PermissionCheck through two rounds for the same pair of location permissions and checks
 * that the handler hears each round's outcome in order: first the refused permission by name, then
 * granted. The system answer is faked by building the screen PermissionCheck started and handing
 * it results directly.
 */
package org.qualario.commonlibrary.permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.app.bestride.AppRun
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PermissionCheckTest {
    /** The user answers the system dialog that PermissionCheck's own screen opened. */
    private fun answer(vararg results: Int) {
        val intent = shadowOf(AppRun.app).nextStartedActivity
        val asker = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        val asked = shadowOf(asker).lastRequestedPermission
        // Results pair with requestedPermissions by position, so (GRANTED, DENIED) refuses the
        // second permission asked for; the expected "denied [coarse]" holds only if they were
        // asked in the order given.
        asker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    @Test
    fun missingPermissionsAreAskedForAndTheAnswerReachesTheHandler() {
        val got = ArrayList<String>()
        val handler = object : PermissionResultHandler() {
            override fun onGranted() {
                got.add("granted")
            }

            override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                got.add("denied $deniedPermissions")
            }
        }
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val location = arrayListOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        PermissionCheck.check(screen, location, "", handler)
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        // The faked answer grants nothing in Robolectric, so this check again finds both
        // permissions missing and opens the screen that answer() reads.
        PermissionCheck.check(screen, location, "", handler)
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(listOf("denied [$ACCESS_COARSE_LOCATION]", "granted"), got)
    }
}
