/*
 * Shared UI and device helpers that any screen can call without creating an instance: string
 * constants, input classification, status-bar styling, device and SIM lookups, date formatting,
 * keyboard control and modal dialogs. Every dialog builder follows the same sequence. It inflates
 * a layout into a translucent Dialog, fills in the texts and hands the dialog plus the caller's
 * listener to a click-listener object. It then blocks outside-touch dismissal, sets the content,
 * adjusts the window and finally fills a background ImageView with a blurred screen snapshot
 * before calling show. The blur path runs setBlurImage or setBlurImageMap, then captureView, then
 * blurBitmapWithRenderscript, which blurs the captured bitmap in place. The object holds no
 * mutable state, so calls may come in any order.
 */
package com.app.bestride

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.provider.Settings
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.listeners.DialogConfirmationListener
import com.app.bestride.listeners.DialogDismissListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

object CommonMethods {
    /**
     * Constant string values. INPUT_EMAIL and INPUT_MOBILE are the only two results getInputType
     * can return.
     */
    const val DEVICE_TYPE = "Android"
    const val PASSWORD = "password"
    const val EMAIL = "email"
    const val INPUT_EMAIL = "Email"
    const val INPUT_MOBILE = "Mobile"
    const val KEEP_ME_SIGNED_IN = "keepMeSignedIn"
    const val FREE_SEARCHES = "freeSearches"
    const val IS_SHOW_GUIDELINE = "isShowGuideline"
    const val IS_SHOW_PAYMENT = "isShowPayment"
    const val TERMS_POLICY = "termsAndPolicy"
    const val FAQ = "faq"
    const val IS_EXPIRY = "isExpiry"
    const val IS_DIFFERENT_DATE = "date"
    const val LATUTUDE = "latitude"
    const val LONGITUDE = "longitude"





    /**
     * Returns INPUT_MOBILE only when the whole text is one or more digits, because matches() tests
     * the entire string and not a substring. For example, "0412345678" gives Mobile, while
     * "+61412", "04 12" and the empty string all give Email.
     */
    fun getInputType(text: String): String {
        val pattern = "[0-9]+"
        val p = Pattern.compile(pattern)
        val m = p.matcher(text)
        val inputType = if (m.matches()) {
            INPUT_MOBILE
        } else {
            INPUT_EMAIL
        }
        return inputType
    }

    /**
     * Does nothing below API 21. The systemUiVisibility assignment replaces any earlier visibility
     * flags rather than adding to them, and LAYOUT_FULLSCREEN lets content draw under the now
     * transparent status bar.
     */
    fun setStatusBarWithImage(parent: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = parent.window
            parent.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            parent.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Paints the status bar with colorPrimary and sets LOW_PROFILE as the only visibility flag.
     * This assignment wipes the fullscreen layout flag that setStatusBarWithImage sets, so the
     * helper called last decides the layout.
     */
    fun setGreenStatusBar(parent: Activity) {

        parent.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        parent.window.statusBarColor = parent.resources.getColor(R.color.colorPrimary)
        parent.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    /**
     * Returns Settings.Secure.ANDROID_ID for this device. The `!!` makes a null context throw
     * NullPointerException before the lookup.
     */
    fun getDeviceToken(context: Context?): String {
        return Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Formats the current moment in the default time zone as a zero-padded year-month-day string
     * with no time part.
     */
    fun getCurrentDate(): String {
        val cal = Calendar.getInstance()
        val s = SimpleDateFormat("yyyy-MM-dd")
        return s.format(cal.time)
    }

    // Each entry of DialingCountryCode is "dialCode,ISO"; any failure falls back to "61"
    fun getCountryDialCode(context: Context): String? {
        // Each entry is split on commas. Index 0 is taken as the dial code and index 1 as the ISO
        // code, which is compared after trimming both sides.
        try {
            var contryId: String? = null
            var contryDialCode: String? = null
            var tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            contryId = tm.simCountryIso
            // simCountryIso is lowercase, so it is uppercased to match the array entries. A null
            // value here throws, and the catch turns that into "61".
            contryId = contryId.toUpperCase()
            val arrContryCode =
                context.resources.getStringArray(R.array.DialingCountryCode)
            for (i in arrContryCode.indices) {
                val arrDial =
                    arrContryCode[i].split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // An entry without a comma has no index 1, so it throws here and the whole lookup
                // returns "61" rather than skipping that entry.
                if (arrDial[1].trim { it <= ' ' } == contryId.trim()) {
                    contryDialCode = arrDial[0]
                    break
                }
            }
            // When no entry matches, for instance when there is no SIM and the ISO is empty, this
            // returns null rather than the "61" fallback.
            return contryDialCode
        } catch (e: Exception) {
            return "61"
        }
    }

    fun startTimer(context: Context, milliSeconds: Long, textView: TextView) {
        // The same duration is passed as both of TimerTick's first two time arguments, with 1000
        // as the last one, and the timer starts at once.
        TimerTick(textView, milliSeconds, milliSeconds, 1000).start()
    }

    /**
     * Shows a single-button message dialog. When isShowTitle is false the title view is GONE and
     * the title argument is ignored.
     */
    fun showDialogWithTitleDesc(
        mContext: Activity,
        title: String,
        description: String,
        btnText: String,
        isShowTitle: Boolean,
        okeyClick: DialogDismissListener
    ) {
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_title_message, null)


        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val tvDescription = view.findViewById(R.id.tvDescription) as TextView
        val tvBtnText = view.findViewById(R.id.tvBtnText) as TextView
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        if (isShowTitle) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
        }

        tvDescription.text = description
        tvBtnText.text = btnText

        // TitleDescClickListener receives both the dialog and the caller's listener, so it can act
        // on the dialog and notify the caller from one tap.
        tvBtnText.setOnClickListener(
            TitleDescClickListener(
                dialog,
                okeyClick
            )
        )

        dialog.setCanceledOnTouchOutside(false)
        // requestWindowFeature must come before setContentView, or Android throws at runtime, so
        // this order has to be kept.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        // On API 21+ the window draws its own status-bar background in transparent and is pinned
        // to the top centre. Older versions keep the theme's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = mContext.resources.getColor(R.color.colorTransparent)
            dialog.window!!.decorView
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        }

        // Passing null makes the snapshot come from the activity's root decor view. It is taken
        // before show(), so the dialog itself is not in the blurred image.
        setBlurImage(imgBgBlur, mContext, null)
        dialog.show()

    }

    /**
     * Same dialog as the overload above, but the blur snapshot comes from the given rootView, and
     * the button uses TitleDescRootClickListener instead.
     */
    fun showDialogWithTitleDesc(
        mContext: Activity,
        title: String,
        description: String,
        btnText: String,
        isShowTitle: Boolean,
        rootView: View,
        okeyClick: DialogDismissListener
    ) {
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_title_message, null)


        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val tvDescription = view.findViewById(R.id.tvDescription) as TextView
        val tvBtnText = view.findViewById(R.id.tvBtnText) as TextView
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        if (isShowTitle) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
        }

        tvDescription.text = description
        tvBtnText.text = btnText

        tvBtnText.setOnClickListener(
            TitleDescRootClickListener(
                dialog,
                okeyClick
            )
        )

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = mContext.resources.getColor(R.color.colorTransparent)
            dialog.window!!.decorView
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        }

        setBlurImage(imgBgBlur, mContext, rootView)
        dialog.show()

    }

    /**
     * Two-button dialog. The cancel and confirm views each get their own listener object, and both
     * wrap the same DialogConfirmationListener. A null rootView falls back to the whole window for
     * the blur.
     */
    fun showConfirmationDialog(
        mContext: Activity,
        isShowTitle: Boolean,
        title: String,
        description: String,
        cancel: String,
        confirm: String,
        rootView: View?,
        listener: DialogConfirmationListener
    ) {
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_confirmation, null)


        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val tvDescription = view.findViewById(R.id.tvDescription) as TextView
        val tvCancle = view.findViewById(R.id.tvCancle) as TextView
        val tvConfirm = view.findViewById(R.id.tvConfirm) as TextView
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        if (isShowTitle) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
        }

        tvDescription.text = description
        tvCancle.text = cancel
        tvConfirm.text = confirm

        tvCancle.setOnClickListener(
            CancelClickListener(
                dialog,
                listener
            )
        )
        tvConfirm.setOnClickListener(
            ConfirmClickListener(
                dialog,
                listener
            )
        )

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = mContext.resources.getColor(R.color.colorTransparent)
            dialog.window!!.decorView
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        }

        setBlurImage(imgBgBlur, mContext, rootView)
        dialog.show()

    }

    /**
     * Three-action dialog with no text parameters. Register and Share forward to the caller's
     * listener, while Ignore is built with the dialog only, so it never reaches the caller.
     */
    fun showSearchFinishDialog(
        mContext: Activity,
        rootView: View?,
        listener: DialogConfirmationListener
    ) {
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_not_search, null)


        val tvRegister = view.findViewById(R.id.tvRegister) as TextView
        val tvShare = view.findViewById(R.id.tvShare) as TextView
        val tvIgnore = view.findViewById(R.id.tvIgnore) as TextView
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        tvIgnore.setOnClickListener(IgnoreClickListener(dialog))
        tvRegister.setOnClickListener(
            RegisterClickListener(
                dialog, listener
            )
        )
        tvShare.setOnClickListener(
            ShareClickListener(
                dialog, listener
            )
        )

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = mContext.resources.getColor(R.color.colorTransparent)
            dialog.window!!.decorView
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        }

        setBlurImage(imgBgBlur, mContext, rootView)
        dialog.show()

    }

    /**
     * Overload of the confirmation dialog that draws bitmap over the snapshot before blurring, and
     * wires the "WithBitmap" listener classes to the buttons.
     */
    fun showConfirmationDialog(
        mContext: Activity,
        isShowTitle: Boolean,
        title: String,
        description: String,
        cancel: String,
        confirm: String,
        rootView: View?,
        bitmap: Bitmap,
        listener: DialogConfirmationListener
    ) {
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_confirmation, null)


        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val tvDescription = view.findViewById(R.id.tvDescription) as TextView
        val tvCancle = view.findViewById(R.id.tvCancle) as TextView
        val tvConfirm = view.findViewById(R.id.tvConfirm) as TextView
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        if (isShowTitle) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
        }

        tvDescription.text = description
        tvCancle.text = cancel
        tvConfirm.text = confirm

        tvCancle.setOnClickListener(
            CancelWithBitmapClickListener(
                dialog,
                listener
            )
        )
        tvConfirm.setOnClickListener(
            ConfirmWithBitmapClickListener(
                dialog,
                listener
            )
        )

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = mContext.resources.getColor(R.color.colorTransparent)
            dialog.window!!.decorView
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        }

        // The extra bitmap is merged into the snapshot here, so it ends up blurred too rather than
        // shown sharp.
        setBlurImageMap(imgBgBlur, mContext, rootView, bitmap)

        dialog.show()

    }

    /**
     * Single-button dialog built on CustomButton. The label goes on its tvLable and the click
     * handler on its llCustom rather than on the button view itself.
     */
    fun showCustomDialog(
        mContext: Activity,
        title: String,
        btnText: String,
        okeyClick: DialogDismissListener
    ) {
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_popup_image, null)


        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val tvBtnText = view.findViewById(R.id.tvBtnText) as CustomButton
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        tvTitle.text = title
        tvBtnText.tvLable.text = btnText

        tvBtnText.llCustom.setOnClickListener(OkClickListener(dialog, okeyClick))

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog.window!!.statusBarColor = mContext.resources.getColor(R.color.colorTransparent)
            dialog.window!!.decorView
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        }

        setBlurImage(imgBgBlur, mContext, null)
        dialog.show()

    }

    /**
     * Connection-error dialog using alertDialogTheme with fixed title and retry texts.
     * RetryClickListener gets the dialog, the possibly null requestListener and the requestCode.
     */
    fun showInternetDialog(
        mContext: Activity,
        requestCode: RequestCode,
        requestListener: RequestListener<Any>?
    ) {
        val dialog = Dialog(mContext, R.style.alertDialogTheme)
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.dialog_popup_image, null)


        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val tvBtnText = view.findViewById(R.id.tvBtnText) as CustomButton
        val imgBgBlur = view.findViewById(R.id.imgBgBlur) as ImageView


        tvTitle.text = mContext.resources.getString(R.string.str_no_connection)
        tvBtnText.tvLable.text = mContext.resources.getString(R.string.str_retry)

        tvBtnText.llCustom.setOnClickListener(RetryClickListener(dialog, requestListener, requestCode))

        // Unlike the other dialogs, setCancelable(false) also stops the back button from
        // dismissing this one, so the retry button is the only way out.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(view)

        // Centred, with none of the API 21 status-bar changes the other dialogs apply.
        dialog.window!!.setGravity(Gravity.CENTER)

        setBlurImage(imgBgBlur, mContext, null)
        dialog.show()

    }

    /**
     * Uses rootView when given, otherwise the root of the activity's decor view, and shows the
     * blurred capture in imgBgBlur.
     */
    fun setBlurImage(imgBgBlur: ImageView, activity: Activity, rootView: View?) {
        val rootView1: View
        rootView1 = rootView ?: activity.window.decorView.rootView
        imgBgBlur.setImageBitmap(createBlurBitmap(activity, rootView1))
    }

    /**
     * A new RenderScript context is created on every call, and destroyed after the blur.
     */
    fun createBlurBitmap(activity: Activity, rootView: View): Bitmap? {
        // The same bitmap object is blurred in place and returned. captureView always returns a
        // bitmap, so the blur step always runs.
        val bitmap: Bitmap? = captureView(rootView)
        if (bitmap != null) {
            val rs = RenderScript.create(activity)
            blurBitmapWithRenderscript(rs, bitmap)
            rs.destroy()
        }
        return bitmap
    }

    /**
     * Captures rootView (or the whole window), draws bitmapFront over it, blurs the merged image
     * in place and shows it in imgBgBlur.
     */
    fun setBlurImageMap(
        imgBgBlur: ImageView,
        activity: Activity,
        rootView: View?,
        bitmapFront: Bitmap
    ) {
        val rootView1: View
        rootView1 = rootView ?: activity.window.decorView.rootView

        val bmpAll: Bitmap = createSingleImageFromMultipleImages(captureView(rootView1), bitmapFront)
        if (bmpAll != null) {
            val rs = RenderScript.create(activity)
            blurBitmapWithRenderscript(rs, bmpAll)
            rs.destroy()
        }

        imgBgBlur.setImageBitmap(bmpAll)

    }

    /**
     * The result takes the first image's size and config. The second image is drawn at an offset
     * of 10,10 pixels and clipped wherever it runs past the edges; for example, a 1080-wide base
     * cuts off a 1080-wide overlay's last 10 columns.
     */
    private fun createSingleImageFromMultipleImages(firstImage: Bitmap, secondImage: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(firstImage.width, firstImage.height, firstImage.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(firstImage, 0f, 0f, null)
        canvas.drawBitmap(secondImage, 10f, 10f, null)
        return result
    }

    /**
     * Uses the view's measured size. A view not yet measured has width or height 0, and
     * Bitmap.createBitmap rejects zero dimensions with IllegalArgumentException.
     */
    fun captureView(view: View): Bitmap {
        val bitmap =
            Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // The bitmap is redrawn onto itself through a lighting filter. The multiplier -0x1 (all
        // bits set) keeps each colour channel, and the add term raises each of R, G and B by 0x22,
        // clamped at 0xFF; a red of 0x10 becomes 0x32. SRC_IN keeps the existing alpha, so
        // transparent areas stay transparent.
        paint.colorFilter = LightingColorFilter(-0x1, 0x222222)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return bitmap
    }

    /**
     * Wraps the bitmap in an input Allocation and creates an output of the same type. It runs the
     * intrinsic blur into the output, then copies the result back, so the caller's bitmap is
     * overwritten.
     */
    fun blurBitmapWithRenderscript(rs: RenderScript, bitmap: Bitmap) {
        val input = Allocation.createFromBitmap(rs, bitmap)
        val output = Allocation.createTyped(rs, input.type)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        // 25 is the largest radius ScriptIntrinsicBlur accepts. Its valid range is above 0 up to
        // 25.
        script.setRadius(25f)
        script.setInput(input)
        script.forEach(output)
        output.copyTo(bitmap)
    }

    /**
     * Parses text in the "yyyy-MM-dd HH:mm:ss" form and throws ParseException if it does not fit.
     * It returns the day with an English ordinal suffix, the full month name, the year and a
     * 12-hour time with an AM/PM marker.
     */
    @Throws(ParseException::class)
    fun convertDate(date:String): String{
        val inputPattern = "yyyy-MM-dd HH:mm:ss"
        var inputFormat: SimpleDateFormat
        var outputFormat: SimpleDateFormat

        inputFormat = SimpleDateFormat(inputPattern)
        var defaultFormat = SimpleDateFormat("d")
        val parsedDate = inputFormat.parse(date)
        var day = defaultFormat.format(parsedDate)
        // The unpadded day picks the suffix. The 11, 12 and 13 exclusions route those days to
        // "th": 21 gives "21st", 12 gives "12th", 23 gives "23rd" and 30 gives "30th".
        if(day.endsWith("1") && !day.endsWith("11")) {
            outputFormat = SimpleDateFormat("d'st' MMMM yyyy, hh:mm a")
        }
        else if(day.endsWith("2") && !day.endsWith("12")) {
            outputFormat = SimpleDateFormat("d'nd' MMMM yyyy, hh:mm a")
        }
        else if(day.endsWith("3") && !day.endsWith("13")) {
            outputFormat = SimpleDateFormat("d'rd' MMMM yyyy, hh:mm a")
        }
        else {
            outputFormat = SimpleDateFormat("d'th' MMMM yyyy, hh:mm a")
        }
        return outputFormat.format(parsedDate)
    }

    fun launchKeyboard(mContext: Activity?, mEditText: EditText) {
        // ShowKeyboardRunnable runs on the EditText's UI thread about 100 ms after this call
        // rather than at once.
        mEditText.postDelayed(ShowKeyboardRunnable(mContext, mEditText), 100)
    }

    /**
     * Hides the soft keyboard for the window that v belongs to. A null activity throws
     * NullPointerException because of the `!!`.
     */
    fun hideKeyboard(mContext: Activity?, v:View) {
        val imm : InputMethodManager = mContext!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Ignoring case, only "batch" maps to "Casual Plan". Every other value, including an empty
     * string, maps to "Unlimited Plan".
     */
    fun getPlanType(planType:String): String {
        if(planType.equals("batch", true)){
           return "Casual Plan"
        }
        else{
           return "Unlimited Plan"
        }


    }


}
