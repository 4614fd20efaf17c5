/*
 * A composite input field that inflates a layout holding a Material text input, a status image and
 * an error label, configures them from XML attributes, and checks the trimmed text against the
 * validator chosen by comparing validateType with string resources. Each validator writes its
 * message into tvError and returns a result. Showing the error therefore depends on running a
 * validator first. Typing hides the error and toggles the status image from the result. Focus
 * loss, isValidate and addCountryCode re-validate and show the label only when the validator left
 * non-empty text in it. An optional eye image registered through setEyeImage is shown while the
 * field holds non-blank text.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.regex.Matcher
import java.util.regex.Pattern

class CustomEdittext : ConstraintLayout {

    lateinit var img: ImageView
    lateinit var et: TextInputEditText
    lateinit var tvError: TextView
    lateinit var textInputLayout: TextInputLayout
    /**
     * When false, a valid entry never reveals img; it is only overwritten when the imageVisible
     * attribute is present in XML.
     */
    var imageVisible = true
    /**
     * Stays null until setEyeImage is called, so the watcher's eye toggling does nothing before
     * then.
     */
    var ivEye: ImageView? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inIt(context, attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inIt(context, attrs, defStyleAttr)
    }

    /**
     * When true, checkValidation reports success without changing tvError, so any earlier message
     * remains.
     */
    var isDonotValidate = false
    /**
     * Message every validator writes for empty input, taken from the emptyValidate attribute.
     */
    var emptyValidateText = ""
    /**
     * Property initializers run before the secondary constructor body, so this default holds
     * unless the validateType attribute overrides it inside inIt.
     */
    var validateType: String? = context.resources.getString(R.string.validate_type_empty)

    private fun inIt(context: Context, attrs: AttributeSet, defStyleAttr: Int) {
        // Inflating with attachToRoot true places the children inside this layout; the lateinit
        // fields below are only usable after this runs.
        val view =
            LayoutInflater.from(context).inflate(R.layout.custom_edit_text, this, true)
        et = view.findViewById(R.id.et)
        textInputLayout = view.findViewById(R.id.textInputLayout)
        img = view.findViewById(R.id.img)
        tvError = view.findViewById(R.id.tvError)

        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomEdittext, 0, 0)
        val hint = a.getString(R.styleable.CustomEdittext_hintText)
        val text = a.getString(R.styleable.CustomEdittext_valueText)
        val emptyValidate = a.getString(R.styleable.CustomEdittext_emptyValidate)
        // The type is replaced only when XML supplies it, so a missing attribute keeps the
        // empty-check default.
        if (a.getString(R.styleable.CustomEdittext_validateType) != null)
            validateType = a.getString(R.styleable.CustomEdittext_validateType)
        // Checking the string first tells a missing attribute apart from an explicit false before
        // getBoolean reads the value.
        if (a.getString(R.styleable.CustomEdittext_imageVisible) != null)
            imageVisible = a.getBoolean(R.styleable.CustomEdittext_imageVisible, true)
        // Without maxChars the limit is Integer.MAX_VALUE. The mobile and email validators later
        // replace this filter with their own limits.
        val maxLength = a.getInteger(
            R.styleable.CustomEdittext_maxChars,
            Integer.MAX_VALUE
        )
        val inputType = a.getInteger(
            R.styleable.CustomEdittext_android_inputType, InputType.TYPE_CLASS_TEXT
        )
        val imeAction = a.getInteger(
            R.styleable.CustomEdittext_android_imeOptions, EditorInfo.IME_NULL
        )

        textInputLayout.hint = hint

        // The text is set before the TextWatcher is attached, so initial XML text does not trigger
        // validation or the status image.
        et.setText(text)
        // emptyValidate must be set in XML; if it is missing, this throws while the view is
        // inflated.
        emptyValidateText = emptyValidate!!

        et.inputType = inputType
        et.imeOptions = imeAction
        et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {

            }

            // Hiding the error on every edit means new messages written by validation stay
            // invisible until focus loss or isValidate. A password field never shows img on
            // success. A failure hides img for every type.
            override fun afterTextChanged(editable: Editable?) {
                tvError.visibility = GONE

                val value = editable.toString().trim()

                if (checkValidation(value)) {
                    if (validateType!= context.resources.getString(R.string.validate_type_password)) {

                        if (imageVisible) {
                            img.visibility = VISIBLE
                        }
                    }
                } else {
                    img.visibility = GONE
                }

                // Whitespace-only text trims to empty, so the eye image is hidden for it.
                val data = editable.toString().trim()
                if (data.isNotEmpty()) {
                    ivEye?.visibility = VISIBLE
                } else {
                    ivEye?.visibility = GONE
                }
            }
        })

        et.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            focusChange(hasFocus)
        }

        if (validateType == context.resources.getString(R.string.validate_type_password)) {
            et.typeface = ResourcesCompat.getFont(context, R.font.hergon_grotesk_regular)
        }


        // The TypedArray must not be read after this call, so every attribute is read above.
        a.recycle() // When you're done, recycle
    }

    /**
     * Only losing focus validates; gaining focus leaves the error label as it is.
     */
    fun focusChange(hasFocus: Boolean) {
        if (!hasFocus) {
            checkValidation(et.text.toString().trim())
            if (tvError.text == null || tvError.text.isEmpty()) {
                tvError.setVisibility(GONE)
            } else {
                tvError.setVisibility(VISIBLE)
            }
        }
    }

    /**
     * status is applied directly as a View visibility constant such as VISIBLE or GONE.
     */
    fun passwordEyeClick(status: Int) {
        tvError.setVisibility(status)
    }

    fun setEyeImage(iv_eye: ImageView) {
        this.ivEye = iv_eye
    }

    private fun addCountryCode(text: String) {
        // Only a digits-only string matches, for example "5551234", which is prefixed with the
        // dial code; "+5551234" is left unchanged. setText also fires the TextWatcher.
        val m = Pattern.compile("[0-9]+").matcher(text)
        if (m.matches()) {  //number only
            et.setText(CommonMethods.getCountryDialCode(context) + text)
        }
        checkValidation(et.text.toString().trim())
        if (tvError.text == null || tvError.text.isEmpty()) {
            tvError.setVisibility(GONE)
        } else {
            tvError.setVisibility(VISIBLE)
        }
    }

    fun setDoNotValidate(doNotValidate: Boolean) {
        this.isDonotValidate = doNotValidate
    }

    /**
     * For multiple validation method calling
     */
    private fun checkValidation(data: String): Boolean {

        // The validator is chosen by exact string equality with the resources. An unknown type
        // returns false without touching tvError, so the label can stay hidden while the result is
        // false.
        if (isDonotValidate) {
            return true
        }

        if (validateType == context.resources.getString(R.string.validate_type_mobile)) {
            return mobileNoValidate(data)
        } else if (validateType == context.resources.getString(R.string.validate_type_email)) {
            return emailValidate(data)
        } else if (validateType == context.resources.getString(R.string.validate_type_empty)) {
            return emptyValidation(data)
        } else if (validateType == context.resources.getString(R.string.validate_type_username)) {
            return  mobileEmailValidate(data)
        } else if (validateType == context.resources.getString(R.string.validate_type_password)) {
            return passwordValidate(data)
        } else {
            return false
        }
    }

    /**
     * this method for other class calling for validation
     */
    fun isValidate(): Boolean {
        // Lets callers trigger validation and the error label in one call, typically before
        // submitting a form.
        val status: Boolean = checkValidation(et.text.toString().trim())
        if (tvError.text == null || tvError.text.isEmpty()) {
            tvError.setVisibility(GONE)
        } else {
            tvError.setVisibility(VISIBLE)
        }
        return status
    }


    /**
     * mobile number validate
     */
    private fun mobileNoValidate(data: String): Boolean {
        val maxLengthofEditText = 17
        // Calling this also replaces any maxChars filter with a 17-character limit.
        et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLengthofEditText))
        if (data.isEmpty()) {
            tvError.setText(emptyValidateText)
            return false
        } else if ((data.length <= 6)) {
            tvError.setText(context.getString(R.string.validation_valid_mobile))
            return false
        } else {
            tvError.setText("")
            return true
        }
    }

    /**
     * Email validate method
     */
    private fun emailValidate(data: String): Boolean {
        val maxLengthofEditText = 255
        // Replaces the current length filter with a 255-character limit.
        et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLengthofEditText))
        if (data.isEmpty()) {
            tvError.setText(emptyValidateText)
            return false
        } else if (!isEmailValid(data)) {
            tvError.setText(context.getString(R.string.validation_valid_email))
            return false
        } else {
            tvError.setText("")
            return true
        }
    }

    /**
     * For all empty validation
     */
    private fun emptyValidation(data: String): Boolean {
        if (data.isEmpty()) {
            tvError.setText(emptyValidateText)
            return false
        } else {
            tvError.setText("")
            return true
        }
    }

    private fun mobileEmailValidate(data: String): Boolean {
        // emptyValidation has already rejected empty text, so data[0] cannot go out of range.
        if (emptyValidation(data)) {
            var payload: String = data
            if (data[0] == '+') {
                // Every occurrence of the dial code is removed, then every '+'. For example, with
                // dial code "+91", "+919876543210" becomes "9876543210" and goes to the mobile
                // check. A null dial code throws here.
                val countrycode = CommonMethods.getCountryDialCode(context)!!
                payload = data.replace(countrycode, "")
                payload = payload.replace("+", "")
            }

            // Anything other than pure digits, after any stripping, is judged as an email address.
            return if (!Pattern.compile("[0-9]+").matcher(payload).matches()) {
                //Not mobile number only
                emailValidate(payload)
            } else {
                mobileNoValidate(payload)
            }
        } else {
            return false
        }
    }

    /**
     * for email validation
     */
    private fun isEmailValid(email: String): Boolean {
        val expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
        val pattern: Pattern = Pattern.compile(expression)
        val matcher: Matcher = pattern.matcher(email)
        return matcher.matches()
    }


    /**
     * for password Validation
     */
    private fun passwordValidate(password: String): Boolean {
        if (password.isEmpty()) {
            tvError.setText(emptyValidateText)
            return false
        } else if (!(password.length >= 6 && password.length <= 12)) {
            tvError.setText(context.getString(R.string.validation_password_length))
            return false
        } else {
            tvError.setText("")
            return true
        }
    }
}
