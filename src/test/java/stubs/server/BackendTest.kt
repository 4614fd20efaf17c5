package stubs.server

import com.android.volley.Request
import com.app.bestride.AppRun
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.model.Cards
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The backend's rules, asked through the app's own RestClient and read as the app parses them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BackendTest {
    @Before
    fun setUp() = AppRun.servers()

    private class Answer(val status: Int, val message: String, val value: Any?)

    private fun rest(endpoint: String, code: RequestCode, body: JSONObject): Answer {
        var answer: Answer? = null
        RestClient.getInstance().post(AppRun.app, Request.Method.POST, endpoint, body, object : RequestListener<Any?> {
            override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
                answer = Answer(1, message, returnObject)
            }

            override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
                answer = Answer(statusCode, error, null)
            }

            override fun onConnectionError(requestCode: RequestCode) {}
        }, code)
        AppRun.waitUntil(endpoint) { answer != null }
        return answer!!
    }

    private fun search(id: Int) = rest("addUserSearches", RequestCode.ADD_USER_SEARCHES, JSONObject().put("user_id", id)
        .put("pickup_location", "Town Hall, Sydney").put("drop_location", "Central Station, Sydney"))

    private fun card(id: Int, number: String) = rest("addUserCard", RequestCode.ADD_CARD_DETAILS, JSONObject().put("user_id", id)
        .put("card_number", number).put("card_holder", "Ann Bee").put("expiry_date", "12/35").put("cvv", "123")).value as Cards

    private fun pay(id: Int, card: Cards, plan: String) = rest("payment", RequestCode.PAYMENT, JSONObject().put("user_id", id)
        .put("card_id", card.cardToken).put("subcriptionPlanType", plan))

    private val DAY = 24L * 3600 * 1000

    @Test
    fun monthlySearchesAreUnlimitedUntilExpiryThenBatchSearchesAreSpent() {
        BackendServer.acceptPayments(true)
        val id = AppRun.signedIn().getInt("id")
        repeat(3) { search(id) }
        val card = card(id, "4242424242424242")
        pay(id, card, "Monthly")
        repeat(4) {
            val s = search(id).value as JSONObject
            assertEquals("0 0 0 Monthly", "${s.getInt("free_searches")} ${s.getInt("availble_searches")} ${s.getInt("isExpiry")} ${s.getString("planType")}")
        }
        BackendServer.clockAhead(29 * DAY)
        assertEquals(1, search(id).status)
        BackendServer.clockAhead(31 * DAY)
        assertEquals("0 You have no searches left. Buy a plan to keep comparing rides", search(id).let { "${it.status} ${it.message}" })

        pay(id, card, "Batch")
        val batch = search(id).value as JSONObject
        assertEquals("9 1 Batch", "${batch.getInt("availble_searches")} ${batch.getInt("isExpiry")} ${batch.getString("planType")}")
    }

    @Test
    fun removingTheDefaultCardPromotesTheNext() {
        val id = AppRun.signedIn().getInt("id")
        val first = card(id, "4242424242424242")
        card(id, "5555555555554444")
        card(id, "378282246310005")
        val left = rest("removeUserCard", RequestCode.REMOVE_CARD, JSONObject().put("user_id", id).put("card_id", first.cardToken))
        assertEquals(listOf("4444" to 1, "0005" to 0), (left.value as List<Cards>).map { it.card_number to it.isDefault })
    }

    @Test
    fun theBackendRefusesAWrongCodeAndACodeReplacedByResend() {
        val email = "otp${System.nanoTime()}@example.com"
        val user = rest("register", RequestCode.REGISTER, JSONObject().put("email", email).put("password", "secret1")
            .put("mobile_number", "07${System.nanoTime() % 100000000}").put("type", "Email")).value as JSONObject
        val first = user.getInt("otp")
        val verify = { otp: Int -> rest("verifyOtp", RequestCode.VERIFY_OTP, JSONObject().put("email", email).put("otp", otp)).let { "${it.status} ${it.message}" } }
        assertEquals("0 Invalid verification code", verify(if (first == 9999) 1000 else first + 1))
        while (rest("resendOTP", RequestCode.RESEND_OTP, JSONObject().put("email", email)).value == first) continue
        assertEquals("0 Invalid verification code", verify(first))
    }
}
