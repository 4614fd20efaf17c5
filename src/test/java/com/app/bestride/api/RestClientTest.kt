/*
 * Robolectric tests of RestClient: a -1 answer signs the user out, bodies that cannot be read
 * reach the listener as errors, and an endpoint's URL is its name.
 */
package com.app.bestride.api

import com.app.bestride.AppRun
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.activity.MyAccountActivity
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RestClientTest {
    @Before
    fun setUp() = AppRun.servers()

    @Test
    fun aRequestAnsweredMinusOneSignsTheUserOut() {
        val user = AppRun.signedIn()
        // Logging out on the backend makes the next request from the app get a -1 answer.
        AppRun.call("logout", JSONObject().put("user_id", user.getInt("id")))
        AppRun.start(MyAccountActivity::class.java)
        AppRun.next(AuthenticationActivity::class.java)
        assertFalse(LoginHelper.getInstance().checkLogin())
    }

    @Test
    fun aBodyOrPayloadThatDoesNotParseIsReportedAsAFailure() {
        val errors = ArrayList<String>()
        // Any completion fails the test; each error is recorded as its status and message.
        val listener = object : RestClient.IListener {
            override fun onProcessCompleted(message: String?, returnObject: Any?) = fail("completed with $returnObject")
            override fun onError(errorMessage: String?, status: Int) { errors.add("$status $errorMessage") }
        }
        // Non-JSON text, then JSON with status 1 but an empty result, must each end in onError.
        RestClient.getInstance().verifyResponse("<html>Service busy</html>", RequestCode.LOGIN, listener)
        RestClient.getInstance().verifyResponse("{\"status\":1,\"message\":\"ok\",\"result\":{}}", RequestCode.LOGIN, listener)
        // Both cases give status 0 and the same generic message.
        assertEquals(List(2) { "0 Something went wrong please try again" }, errors)
    }

    @Test
    fun anEndpointsUrlIsItsName() =
        assertEquals("getSubscriptionPlanListV2", ApiList.APIs.getUrl(ApiList.APIs.subscriptionPlanList))
}
