/*
 * Tests the account screen reached from Home's side menu. It covers showing the stored profile,
 * editing the name, picking or shooting a profile photo through the image chooser and crop screen,
 * verifying and changing email and mobile, changing the password, field validation, and saving or
 * deleting Home and Work addresses. account() signs a user in, runs optional backend setup with
 * the new id, launches Home and opens the account screen from the menu photo. It keeps Home in a
 * field so later checks can see its side menu refresh. Each result is checked twice: on screen,
 * and by reading the profile back through the backend. Codes and links are read from the backend's
 * message store.
 */
package com.app.bestride.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.AppRun
import com.app.bestride.AppRun.click
import com.app.bestride.AppRun.texts
import com.app.bestride.R
import com.app.bestride.customclasses.CustomDestination
import com.app.bestride.customclasses.CustomEdittext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.qualario.commonlibrary.imagemediahandler.CaptureImageProfile
import org.qualario.commonlibrary.imagemediahandler.ImageActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyAccountActivityTest {
    /**
     * Both fields are set by account(). id(), profile() and cropAndUpload read them, so account()
     * must run first in each test.
     */
    private lateinit var user: JSONObject
    private lateinit var home: HomeActivity

    @Before
    fun setUp() = AppRun.servers()

    /** A signed-in user on Home (with a fix) opens the account screen from the side menu's photo. */
    private fun account(setup: (Int) -> Unit = {}): MyAccountActivity {
        user = AppRun.signedIn()
        setup(id())
        AppRun.location(-33.8568, 151.2153)
        home = AppRun.start(HomeActivity::class.java)
        // The menu's photo is found through the window's decor view.
        home.window.decorView.findViewById<View>(R.id.ivProfile).performClick()
        val account = AppRun.next(MyAccountActivity::class.java)
        // The email text fills only once the profile has loaded, so the test waits for it.
        AppRun.waitUntil("profile") { account.text(R.id.tvEmail).isNotEmpty() }
        return account
    }

    private fun id() = user.getInt("id")
    private fun profile() = AppRun.call("getUserProfile", JSONObject().put("user_id", id()))
        .getJSONObject("result").getJSONObject("user")
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shows(id: Int) = findViewById<View>(id).isShown
    private fun Activity.type(id: Int, text: String) = findViewById<CustomEdittext>(id).et.setText(text)
    private fun Activity.row(id: Int) = findViewById<CustomDestination>(id)
    /**
     * Waits for any open dialog whose text contains the given string. The == true check turns a
     * missing dialog into false.
     */
    private fun waitDialog(text: String) = AppRun.waitUntil(text) {
        AppRun.dialog()?.let { texts(it.window!!.decorView).contains(text) } == true
    }
    private fun okDialog() = AppRun.dialog()!!.findViewById<View>(R.id.tvBtnText).performClick()
    /**
     * The code is taken as the last four characters of the newest message sent to that address.
     */
    private fun code(to: String) = BackendServer.lastMessage(to)!!.takeLast(4)
    private fun enterCode(to: String) {
        val verify = AppRun.next(VerifyCodeActivity::class.java)
        verify.findViewById<EditText>(R.id.verificationCode).setText(code(to))
        verify.click(R.id.llCustom)
        // The verify screen finishing means the code was accepted.
        AppRun.waitUntil("code accepted") { verify.isFinishing }
    }

    @Test
    fun accountScreenShowsTheStoredProfile() {
        val account = account { AppRun.call("editProfile", JSONObject().put("user_id", it).put("first_name", "Ann").put("last_name", "Lee")) }
        assertEquals("Ann Lee", account.text(R.id.tvName))
        assertEquals(user.getString("email"), account.text(R.id.tvEmail))
        assertEquals(user.getString("mobile_number"), account.text(R.id.tvMobileNumber))
        // For a freshly signed-in user, the email verify link shows and the mobile one does not.
        assertTrue(account.shows(R.id.tvVerifyEmail))
        assertFalse(account.shows(R.id.tvVerifyMobile))
        // No Home address is saved yet, so the row reads "Add Home".
        assertEquals("Add Home", account.row(R.id.customHome).tv.text)
    }

    @Test
    fun nameEditedFromHomeMenuIsSaved() {
        val account = account()
        account.findViewById<EditText>(R.id.etFirstName).setText("Ann")
        account.findViewById<EditText>(R.id.etLastName).setText("Lee")
        account.click(R.id.llCustom)
        waitDialog(account.getString(R.string.str_success_profile))
        assertEquals("Ann Lee", account.text(R.id.tvName))
        // Read back from the backend, not from the screen.
        assertEquals("Ann", profile().getString("first_name"))
        assertEquals("Lee", profile().getString("last_name"))
    }

    /**
     * 300×200, not square. cropAndUpload expects the upload at 200×200, the shorter side, so an
     * uncropped upload fails.
     */
    private val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    /** The camera icon, then chooser item `which`; returns the chooser and what it started. */
    private fun choose(account: Activity, which: Int, action: String): Pair<ImageActivity, Intent> {
        // FileProvider keeps the folders it first saw for the process; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Opens the image chooser, which shows its options as a list dialog.
        account.click(R.id.ivSelectImage)
        val chooser = AppRun.next(ImageActivity::class.java)
        val list = (AppRun.dialog() as androidx.appcompat.app.AlertDialog).listView
        // Fetches the item's view from the adapter and clicks it by position, so the list's item
        // listener fires as it would on a tap.
        list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
        // The intent the chooser started for a result. Its action tells gallery pick from camera
        // capture.
        val asked = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(action, asked.intent.action)
        return chooser to asked.intent
    }

    /** The crop screen crops; the square JPEG is uploaded and shown on the account screen and in Home's side menu. */
    private fun cropAndUpload(account: Activity, chooser: ImageActivity) {
        val crop = AppRun.next(CaptureImageProfile::class.java)
        crop.click(R.id.ivCrop)
        AppRun.waitUntil("crop") { crop.isFinishing }
        // Passes the crop screen's result to the chooser by hand, because the test runner does not
        // deliver activity results on its own.
        shadowOf(chooser).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // Waits until the backend profile holds an image URL.
        AppRun.waitUntil("upload") { profile().getString("profile_image").isNotEmpty() }
        val served = URL(profile().getString("profile_image")).readBytes()
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the served file is a
        // JPEG even though the picked one was a PNG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), served.take(2))
        val image = BitmapFactory.decodeByteArray(served, 0, served.size)
        assertEquals(200, image.width)
        assertEquals(200, image.height)
        // A view counts as showing the photo when its drawable is a bitmap not built from the
        // ic_user_icon placeholder.
        fun photo(view: View) = (view as ImageView).drawable.let { it is BitmapDrawable && shadowOf(it).createdFromResId != R.drawable.ic_user_icon }
        // The account screen and Home's side menu must both show the new photo.
        AppRun.waitUntil("the photo shown") { photo(account.findViewById(R.id.ivProfile)) && photo(home.findViewById(R.id.ivProfile)) }
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun photoPickedCroppedAndUploaded() {
        val account = account()
        val picked = File(AppRun.app.cacheDir, "picked.png")
        // Writes the photo as a PNG in the app cache, where the pick result will point.
        picked.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val (chooser, pick) = choose(account, 0, Intent.ACTION_PICK)
        // A gallery pick returns its image as the data Uri of the result.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        cropAndUpload(account, chooser)
    }

    /** The camera chosen; the camera app writes its photo where it was told to. */
    private fun takePhoto(account: Activity): Triple<ImageActivity, Intent, Uri> {
        // Camera permission is granted first, so choosing the camera item goes straight to
        // capture.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA)
        val (chooser, capture) = choose(account, 1, MediaStore.ACTION_IMAGE_CAPTURE)
        // EXTRA_OUTPUT is where the chooser expects the photo. The test writes the JPEG there
        // itself before returning.
        val out = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        AppRun.app.contentResolver.openOutputStream(out)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Triple(chooser, capture, out)
    }

    @Test
    fun photoTakenWithTheCameraCroppedAndUploaded() {
        val account = account()
        val (chooser, capture) = takePhoto(account)
        // The capture result carries no data. The photo is found only through the output Uri.
        shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, null)
        cropAndUpload(account, chooser)
    }

    @Test
    fun aCameraPhotoThatCantBeReadClosesTheCropScreen() {
        val account = account()
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.CAMERA)
        val (chooser, capture) = choose(account, 1, MediaStore.ACTION_IMAGE_CAPTURE)
        shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, null) // the camera wrote nothing
        val crop = AppRun.next(CaptureImageProfile::class.java)
        assertTrue(crop.isFinishing)
        // The crop screen's result comes back with no data, and the chooser then finishes as well.
        shadowOf(chooser).receiveResult(crop.intent, shadowOf(crop).resultCode, null)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun aCameraPhotoTakenWhileTheAppWasStoppedStillReachesTheCropScreen() {
        val (chooser, _, out) = takePhoto(account())
        // The process stops while the camera runs: the chooser's state is saved, what it held in
        // memory is gone, and Android recreates it from that state for the camera's result.
        val state = Bundle()
        // onSaveInstanceState is protected, so it is called by reflection to fill the bundle as
        // the system would when the app stops.
        Activity::class.java.getDeclaredMethod("onSaveInstanceState", Bundle::class.java)
            .apply { isAccessible = true }.invoke(chooser, state)
        // Clearing these statics leaves the chooser with only the saved bundle to recover from.
        ImageActivity.fileUri = null
        ImageActivity.handler = null
        // setup(state) hands the bundle to the new chooser's creation and restore steps.
        val restored = Robolectric.buildActivity(ImageActivity::class.java, chooser.intent).setup(state).get()
        // The restored chooser must not show its option dialog again.
        assertEquals(null, AppRun.dialog())
        shadowOf(restored).callOnActivityResult(1002, Activity.RESULT_OK, null)
        // The crop screen receives the same output Uri as imageBit, so the Uri survived only
        // through the saved state.
        assertEquals(out.toString(), AppRun.next(CaptureImageProfile::class.java).intent.getStringExtra("imageBit"))
    }

    @Test
    fun emailAndMobileVerifiedFromAccount() {
        // Builds a fresh ten-character number: "0499" plus the last six digits of nanoTime,
        // right-padded with zeros. A remainder of 1234 gives "04991234", padded to "0499123400".
        val mobile = "0499${System.nanoTime() % 1000000}".padEnd(10, '0')
        // Sets the new mobile on the backend before Home starts.
        val account = account { AppRun.call("changeMobileNumber", JSONObject().put("user_id", it).put("mobile_number", mobile)) }
        account.click(R.id.tvVerifyEmail)
        waitDialog(account.getString(R.string.str_verification_link_desc))
        // The backend's mail to the user must carry a verifyEmail?token= link.
        assertTrue(BackendServer.lastMessage(user.getString("email"))!!.contains("verifyEmail?token="))
        okDialog()
        account.click(R.id.tvVerifyMobile)
        enterCode(mobile)
        AppRun.waitUntil("mobile verified") { !account.shows(R.id.tvVerifyMobile) }
        // The backend now flags the mobile as verified.
        assertEquals(1, profile().getInt("is_mobile_verify"))
    }

    @Test
    fun emailChanged() {
        val account = account()
        account.click(R.id.tvChangeEmail)
        val change = AppRun.next(ChangeEmailActivity::class.java)
        // The user id makes the address unique to this user.
        change.type(R.id.etEmailAddress, "new${id()}@example.com")
        change.click(R.id.llCustom)
        waitDialog(account.getString(R.string.str_verification_link_desc))
        okDialog()
        assertTrue(change.isFinishing)
        // The account screen picks up the new email after the change screen closes.
        AppRun.waitUntil("new email shown") { account.text(R.id.tvEmail) == "new${id()}@example.com" }
        assertEquals("new${id()}@example.com", profile().getString("email"))
        // A changed email starts unverified.
        assertEquals(0, profile().getInt("is_email_verify"))
    }

    @Test
    fun mobileChangedAndVerifiedRefreshesHomeMenu() {
        val account = account()
        val mobile = "0488${System.nanoTime() % 1000000}".padEnd(10, '0')
        account.click(R.id.tvChangeMobile)
        val change = AppRun.next(ChangeMobileActivity::class.java)
        change.type(R.id.etMobileNo, mobile)
        change.click(R.id.llCustom)
        enterCode(mobile)
        assertTrue(change.isFinishing)
        AppRun.waitUntil("new mobile shown") { account.text(R.id.tvMobileNumber) == mobile && !account.shows(R.id.tvVerifyMobile) }
        // Home's side menu shows the new number too.
        assertEquals(mobile, home.window.decorView.findViewById<TextView>(R.id.tvMobileNo).text.toString())
        assertEquals(1, profile().getInt("is_mobile_verify"))
    }

    @Test
    fun passwordChanged() {
        val account = account()
        account.click(R.id.tvChangePassword)
        val change = AppRun.next(ChangePasswordActivity::class.java)
        // secret1 is the signed-in user's password, as wrongCurrentPasswordIsRefused confirms by
        // logging in with it.
        change.type(R.id.etCurrentPassword, "secret1")
        change.type(R.id.etNewPassword, "secret2")
        change.click(R.id.llCustom)
        waitDialog(account.getString(R.string.str_successfully_changed_desc))
        okDialog()
        assertTrue(change.isFinishing)
        // Login status 1 means accepted and 0 means refused. Only the new password works now.
        assertEquals(1, login("secret2").getInt("status"))
        assertEquals(0, login("secret1").getInt("status"))
    }

    /**
     * Logs in with the mobile number in the email field and type "Mobile".
     */
    private fun login(password: String) = AppRun.call("login", JSONObject().put("email", user.getString("mobile_number"))
        .put("password", password).put("type", "Mobile"))

    @Test
    fun wrongCurrentPasswordIsRefused() {
        val account = account()
        account.click(R.id.tvChangePassword)
        val change = AppRun.next(ChangePasswordActivity::class.java)
        change.type(R.id.etCurrentPassword, "wrong12")
        change.type(R.id.etNewPassword, "secret2")
        change.click(R.id.llCustom)
        // The refusal shows only as a toast. The change screen stays open and the old password
        // still works.
        AppRun.waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "Your current password is incorrect" }
        assertFalse(change.isFinishing)
        assertEquals(1, login("secret1").getInt("status"))
    }

    @Test
    fun fieldMistakesSendNothing() {
        val account = account()
        // An empty first name must block the save even with a last name typed.
        account.findViewById<EditText>(R.id.etFirstName).setText("")
        account.findViewById<EditText>(R.id.etLastName).setText("Lee")
        account.click(R.id.llCustom)
        assertTrue(account.shows(R.id.tvErrorFirst))
        account.click(R.id.tvChangeEmail)
        val email = AppRun.next(ChangeEmailActivity::class.java)
        email.type(R.id.etEmailAddress, "not-an-email")
        email.click(R.id.llCustom)
        account.click(R.id.tvChangeMobile)
        val mobile = AppRun.next(ChangeMobileActivity::class.java)
        mobile.type(R.id.etMobileNo, "0412")
        mobile.click(R.id.llCustom)
        account.click(R.id.tvChangePassword)
        val password = AppRun.next(ChangePasswordActivity::class.java)
        password.type(R.id.etCurrentPassword, "secret1")
        password.type(R.id.etNewPassword, "abc")
        password.click(R.id.llCustom)
        // Idles one second so any request that was sent would reach the backend before the checks
        // below.
        AppRun.idle(1000)
        // Each change screen shows the error under its own field.
        for ((screen, field) in listOf(email to R.id.etEmailAddress, mobile to R.id.etMobileNo, password to R.id.etNewPassword))
            assertTrue(screen.findViewById<CustomEdittext>(field).tvError.isShown)
        // The last name is still empty, which shows that the account save with "Lee" sent nothing.
        assertEquals("", profile().getString("last_name"))
        assertEquals(user.getString("email"), profile().getString("email"))
        assertEquals(user.getString("mobile_number"), profile().getString("mobile_number"))
        // The too-short new password was not applied.
        assertEquals(1, login("secret1").getInt("status"))
    }

    @Test
    fun homeAndWorkAddedThenHomeDeleted() {
        val account = account()
        account.click(R.id.rlHome)
        val add = AppRun.next(AddAddressActivity::class.java)
        // Waits until the current-location row shows an address in the expected city.
        AppRun.waitUntil("current address") { add.row(R.id.customCurrentLocation).tvDetail.text.contains("Sydney") }
        add.findViewById<View>(R.id.customCurrentLocation).performClick()
        AppRun.waitUntil("home saved") { add.isFinishing }
        val home = account.row(R.id.customHome).tvDetail.text.toString()
        assertTrue(home.contains("Bennelong Point"))
        account.click(R.id.rlWork)
        val work = AppRun.next(AddAddressActivity::class.java)
        // Typed text fetches address suggestions, and the first one is chosen.
        work.findViewById<EditText>(R.id.etDropOffLocation).setText("Queen Victoria")
        val list = work.findViewById<RecyclerView>(R.id.recyclerSearch)
        AppRun.waitUntil("suggestions") { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.rlData).performClick()
        AppRun.waitUntil("work saved") { work.isFinishing }
        assertEquals("455 George St, Sydney NSW 2000, Australia", account.row(R.id.customWork).tvDetail.text.toString())
        account.click(R.id.tvDeleteHome)
        // The delete link hides once Home is removed.
        AppRun.waitUntil("home deleted") { !account.shows(R.id.tvDeleteHome) }
        assertEquals("Add Home", account.row(R.id.customHome).tv.text.toString())
        // Only the Work address remains on the backend.
        val saved = profile().getJSONArray("address")
        assertEquals(1, saved.length())
        assertEquals("Work", saved.getJSONObject(0).getString("type"))
    }
}
