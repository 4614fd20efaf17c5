package com.app.bestride.api

import com.app.bestride.AppRun
import com.app.bestride.activity.AuthenticationActivity
import com.app.bestride.activity.MyAccountActivity
import com.app.bestride.loginhelper.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertFalse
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
        AppRun.call("logout", JSONObject().put("user_id", user.getInt("id")))
        AppRun.start(MyAccountActivity::class.java)
        AppRun.next(AuthenticationActivity::class.java)
        assertFalse(LoginHelper.getInstance().checkLogin())
    }
}
