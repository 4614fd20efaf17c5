/*
 * Collects a payment card's number, expiry, security code and holder name, formats the number and
 * expiry as the user types, and checks each field when it loses focus and again on submit before
 * posting the card to the server. onCreate reads the launch extras to choose a layout mode, then
 * attaches one text watcher and one focus listener to each field. A submit click runs isValidate
 * and then addCardDetails. The response arrives in onComplete, which either starts a payment
 * request with the returned card token (checkout mode) or shows a success dialog. The isCheckout
 * flag, mContent and cardType carry state from setup and typing into these network callbacks.
 */
package com.app.bestride.activity

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.listeners.AddCardListener
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.Cards
import com.app.bestride.model.SubScriptionPlanModel
import com.app.bestride.utils.Content
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.activity_add_credit_card.*

import java.util.Calendar

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

/**
 * Acts as its own click handler and as the listener for its REST calls, so responses for both
 * request codes come back to onComplete, onException or onConnectionError here.
 */
class AddCreditCardActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    /**
     * Launch context read from the intent. It decides which views and labels show, and where the
     * success dialog goes when dismissed.
     */
    private lateinit var mContent: Content
    /**
     * True when a subscription plan was passed in. In that case a saved card leads straight to a
     * payment request instead of a success dialog.
     */
    private var isCheckout = false

    /**
     * Expiry field length captured in beforeTextChanged, so afterTextChanged can tell a deletion
     * from an insertion.
     */
    private var mLength: Int = 0

    companion object {
        /**
         * Shared across instances. It must be assigned before a card is saved in the
         * IS_FROM_PAYMENT flow, because dismissDialog dereferences it with !!.
         */
        var listener: AddCardListener? = null
        /**
         * Intent extra key under which callers pass a Content value. setIntentData reads it
         * through extras!! and casts it without a check, so the activity must be started with it.
         */
        var EXTRA_CONTENT = "content"
    }

    private val CARD_NUMBER_TOTAL_SYMBOLS: Int =
        23 // size of pattern 0000 0000 0000 0000 000 = 19 digits + 4 spaces = 23 chars
    private val CARD_NUMBER_TOTAL_DIGITS: Int =
        19 // max numbers of digits in pattern: 0000 x 4 + 3 = 19
    private val CARD_NUMBER_DIVIDER_MODULO: Int = 5// means divider position is every 5th symbol
    private val CARD_NUMBER_DIVIDER_POSITION: Int =
        CARD_NUMBER_DIVIDER_MODULO - 1// means divider follows every 4th digit
    /**
     * Used both to check and to rebuild the card number, so changing it changes the expected
     * pattern in isInputCorrect and the output of concatString together.
     */
    private val CARD_NUMBER_DIVIDER: Char = ' '

    /**
     * Put in front of a one-digit month, so "5" becomes "05/".
     */
    private val INITIAL_MONTH_ADD_ON: String = "0"
    /**
     * Substituted when the first character typed in the expiry field is not a digit.
     */
    private val DEFAULT_MONTH: String = "01"

    private val EXPIRY_SEPARATOR: String = "/"

    /**
     * setIntentData runs after setContentView because it writes to the synthetic view references,
     * which need the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_credit_card)
        setIntentData()

        findViewById<TextInputEditText>(R.id.etCraditCardNumber).addTextChangedListener(
            textWatcherNumber
        )
        etCraditCardNumber.setOnFocusChangeListener(focusChangeNumber)

        findViewById<TextInputEditText>(R.id.etExpiryDate).addTextChangedListener(
            textWatcherExpiry
        )
        etExpiryDate.setOnFocusChangeListener(focusChangeExpiry)

        findViewById<TextInputEditText>(R.id.etCvv).addTextChangedListener(textWatcherCvv)
        etCvv.setOnFocusChangeListener(focusChangeCvv)

        findViewById<TextInputEditText>(R.id.etHolderName).addTextChangedListener(textWatcherName)
        etHolderName.setOnFocusChangeListener(focusChangeHolderName)
    }


    /**
     * Picks the mode from two extras. The Content value shows or hides the back, "later" and
     * spacer views and labels the submit button; Content values other than the two handled leave
     * those views as laid out. The presence of a serializable "ListData" extra then switches to
     * checkout mode.
     */
    private fun setIntentData() {
        mContent = intent.extras!!.get(EXTRA_CONTENT) as Content

        when (mContent) {
            Content.IS_FROM_PAYMENT -> {
                ivBack.visibility = View.VISIBLE
                tvLater.visibility = View.GONE
                viewSpace.visibility = View.GONE
                customBtnSubmit.tvLable.text = resources.getString(R.string.str_save)
            }

            Content.IS_FROM_OTHER -> {
                ivBack.visibility = View.VISIBLE
                setSpannableString()
                tvLater.visibility = View.VISIBLE
                viewSpace.visibility = View.VISIBLE
                customBtnSubmit.tvLable.text = resources.getString(R.string.str_submit)
            }

            else -> {}
        }

        if (intent.getSerializableExtra("ListData") != null) {
            isCheckout = true
            designViewByCheckout()

        } else {
            isCheckout = false
            designViewByAddCreditCard()

        }

    }

    /**
     * Runs only when "ListData" is present, so the cast assumes callers put a
     * SubScriptionPlanModel under that key. The plan type written to tvSubscriptionType is read
     * back later by callApiCreatePayment.
     */
    private fun designViewByCheckout() {
        val plan =
            intent.getSerializableExtra("ListData") as SubScriptionPlanModel

        tvTitle.text = resources.getString(R.string.str_add_cradit_card_checkout)
        tvSubTitle.visibility = View.GONE
        tvNote.visibility = View.GONE
        llCheckOut.visibility = View.VISIBLE
        tvPlanPrice.text = "AU$ " + plan.subcriptionPlanPrice
        tvSubscriptionType.text = plan.subcriptionPlanType
    }

    /**
     * Plain add-card mode: shows the subtitle and hides the checkout block and the note.
     */
    private fun designViewByAddCreditCard() {
        tvSubTitle.visibility = View.VISIBLE
        llCheckOut.visibility = View.GONE
        tvNote.visibility = View.GONE
        tvTitle.text = resources.getString(R.string.str_add_cradit_card)
        tvSubTitle.text = resources.getString(R.string.str_add_cradit_card_subtitle)
    }

    /**
     * Colours the fixed character range from index 18 up to 35, end exclusive, of the note string.
     * The resource text must be at least 35 characters long for setSpan to accept the range.
     */
    private fun setSpannableString() {
        val sb = SpannableString(resources.getString(R.string.str_note_cradit_card))
        sb.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.colorPrimary)),
            18,
            35,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvNote.text = sb
    }

    /**
     * Accepts a character that can start a two-digit month. '0' and '1' pass and '2' to '9' fail.
     * A non-digit is counted as 0 and passes.
     */
    private fun isCharValidMonth(charFromString: Char): Boolean {
        val number = if (Character.isDigit(charFromString)) (charFromString).toString().toInt() else 0
        return (number <= 1)
    }

    /**
     * Each setText inside afterTextChanged re-enters this watcher with the new text. Every rewrite
     * yields text that matches none of the branches, for example "05/" (length 3, ending with the
     * separator) or "12/3" (first digit 1), so the recursion stops after one extra pass.
     */
    private val textWatcherExpiry: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            mLength = etExpiryDate.text!!.length

        }

        override fun afterTextChanged(s: Editable?) {
            val newLength = etExpiryDate.text!!.length
            val isDeleted = mLength > newLength

            when {
                // After a deletion that leaves the text starting with the separator, the watcher
                // returns at once and leaves the cursor alone.
                isDeleted && s.toString().startsWith(EXPIRY_SEPARATOR) -> return
                // A single non-digit character is replaced by the default month, giving "01/".
                s!!.length == 1 && !isNumberChar(s[0].toString()) -> {
                    etExpiryDate.setText(DEFAULT_MONTH + EXPIRY_SEPARATOR)
                }
                // A first digit from 2 to 9 can only be a one-digit month, so "7" becomes "07/".
                s.length == 1 && !isCharValidMonth(s[0]) -> etExpiryDate.setText(
                    INITIAL_MONTH_ADD_ON + s[0].toString() + EXPIRY_SEPARATOR
                )
                // A one-digit month followed by the separator gets its leading zero, so "1/"
                // becomes "01/".
                s.length == 2 && s[s.length - 1].toString() == EXPIRY_SEPARATOR -> etExpiryDate.setText(
                    INITIAL_MONTH_ADD_ON + s.toString()
                )
                // With two digits, a first digit other than 0 and a second digit other than 0 or 1
                // means a month above 12, so "13" or "19" is clamped to "12/". "10", "11" or "05"
                // just get the separator appended. This is skipped on deletion, so backspacing
                // "05/" to "05" does not re-add the slash.
                !isDeleted && s.length == 2 && s[s.length - 1].toString() != EXPIRY_SEPARATOR -> {
                    when (s[0].toString().toInt() != 0 && s[1].toString().toInt() != 1 && s[1].toString().toInt() != 0) {
                        true -> etExpiryDate.setText("12" + EXPIRY_SEPARATOR)
                        false -> etExpiryDate.setText(etExpiryDate.text.toString() + EXPIRY_SEPARATOR)
                    }
                }
                // Three characters without a trailing separator, e.g. pasted "123", get the
                // separator inserted at index 2, giving "12/3". insert edits s in place, and
                // setText then writes the same text into the field.
                !isDeleted && s.length == 3 && s[s.length - 1].toString() != EXPIRY_SEPARATOR -> {
                    s.insert(2, EXPIRY_SEPARATOR)
                    etExpiryDate.setText(s.toString())
                }
                // Longer text whose first digit is 2 to 9 gets a leading zero, so "5/26" becomes
                // "05/26".
                s.length > 3 && !isCharValidMonth(s[0]) -> etExpiryDate.setText(
                    INITIAL_MONTH_ADD_ON + s.toString()
                )
            }

            // setText moves the cursor back to the start, so it is moved to the end after
            // insertions. On deletion it stays where the user is erasing.
            if (!isDeleted) {
                etExpiryDate.setSelection(etExpiryDate.text.toString().length)
            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any edit hides the expiry error until the next focus loss or submit re-checks it.
            tvErrorExpiryDate.visibility = View.GONE
        }
    }


    /**
     * For the single-character strings passed in here, this is true only when that character is a
     * digit.
     */
    private fun isNumberChar(string: String): Boolean {
        // checks if the string contains a digit
        return Regex(".*\\d.*").matches(string)
    }

    /**
     * Keeps the number in groups of four digits. Text that already fits the pattern is left alone.
     * Anything else (a fifth digit typed without a space, a paste, a removed space) is rebuilt
     * from its digits. s.replace re-enters this watcher, and the rebuilt text passes
     * isInputCorrect, so the second pass only refreshes the icon.
     */
    private val textWatcherNumber: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (!isInputCorrect(
                    s!!,
                    CARD_NUMBER_TOTAL_SYMBOLS,
                    CARD_NUMBER_DIVIDER_MODULO,
                    CARD_NUMBER_DIVIDER
                )
            ) {
                s.replace(
                    0,
                    s.length,
                    concatString(
                        getDigitArray(s, CARD_NUMBER_TOTAL_DIGITS),
                        CARD_NUMBER_DIVIDER_POSITION,
                        CARD_NUMBER_DIVIDER
                    )
                )
            }


            // The brand icon and cardType are recomputed from the formatted text on each non-empty
            // edit. An empty field only resets the icon.
            if (s.isNotEmpty()) {
                setCardType(s.toString())
            } else {
                etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_credit_card,
                    0,
                    0,
                    0
                )
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            tvErrorNumber.visibility = View.GONE
        }
    }

    /**
     * True when the text is at most size characters long, every index i with (i+1) divisible by
     * dividerPosition holds the divider, and every other character is a digit. With 23 and 5,
     * indices 4, 9, 14 and 19 must be spaces: "1234 5678" passes and "12345" fails at index 4.
     * Empty text passes. The loop never stops early; one bad character makes the result false.
     */
    private fun isInputCorrect(
        s: Editable,
        size: Int,
        dividerPosition: Int,
        divider: Char
    ): Boolean {
        var isCorrect = s.length <= size
        for (i in 0 until s.length) {
            isCorrect = isCorrect and if (i > 0 && (i + 1) % dividerPosition == 0) {
                divider == s[i]
            } else {
                Character.isDigit(s[i])
            }
        }
        return isCorrect
    }

    /**
     * Rebuilds the display string from the digit array. It skips unused slots that still hold the
     * zero char, and adds the divider after each kept digit whose index i makes (i+1) divisible by
     * dividerPosition. With position 4, "12345" becomes "1234 5", and a digit count that is a
     * multiple of four, such as 8, ends with a trailing space.
     */
    private fun concatString(
        digits: CharArray,
        dividerPosition: Int,
        divider: Char
    ): String {
        val formatted = StringBuilder()
        for (i in digits.indices) {
            if (digits[i].toInt() != 0) {
                formatted.append(digits[i])
                if (i > 0 && i < digits.size - 1 && (i + 1) % dividerPosition == 0) {
                    formatted.append(divider)
                }
            }
        }
        return formatted.toString()
    }

    /**
     * Copies the first size digits of s in order and drops spaces and any other characters. Slots
     * past the digit count keep the default zero char, which concatString skips. A paste of more
     * than 19 digits is cut to the first 19.
     */
    @Suppress("SameParameterValue")
    private fun getDigitArray(s: Editable, size: Int): CharArray {
        val digits = CharArray(size)
        var index = 0
        var i = 0
        while (i < s.length && index < size) {
            val current = s[i]
            if (Character.isDigit(current)) {
                digits[index] = current
                index++
            }
            i++
        }
        return digits
    }

    /**
     * Brand label sent as "card_type". It starts empty and is set by setCardType while the number
     * is typed.
     */
    private var cardType = ""

    /**
     * Runs every prefix check in order with no early exit, so when several match, the last one
     * wins. "4026…" first matches Visa and ends as Visa Electron. "5018…" skips Mastercard, which
     * needs 51 to 55, and ends as Maestro. Each match also swaps the left drawable of the number
     * field.
     */
    private fun setCardType(text: String) {
        var isCard = false

        if (text.startsWith("4")) {
            // Visa
            cardType = resources.getString(R.string.str_visa)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_visa_card_small,
                0,
                0,
                0
            )
            isCard = true
        }

        if ((text.startsWith("51")) ||
            (text.startsWith("52")) ||
            (text.startsWith("53")) ||
            (text.startsWith("54")) ||
            (text.startsWith("55"))
        ) {
            // Mastercard
            cardType = resources.getString(R.string.str_master)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_master_card,
                0,
                0,
                0
            )
            isCard = true
        }

        if ((text.startsWith("34")) || (text.startsWith("37"))) {
            // American Express
            cardType = resources.getString(R.string.str_american_exp)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_americanexpress,
                0,
                0,
                0
            )
            isCard = true
        }

        if ((text.startsWith("300")) ||
            (text.startsWith("301")) ||
            (text.startsWith("302")) ||
            (text.startsWith("303")) ||
            (text.startsWith("304")) ||
            (text.startsWith("305")) ||
            (text.startsWith("36"))
        ) {
            // Diner's Club
            cardType = resources.getString(R.string.str_dinner)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_dinersclub,
                0,
                0,
                0
            )
            isCard = true
        }



        if ((text.startsWith("6011")) ||
            (text.startsWith("622")) ||
            (text.startsWith("644")) ||
            (text.startsWith("645")) ||
            (text.startsWith("646")) ||
            (text.startsWith("647")) ||
            (text.startsWith("648")) ||
            (text.startsWith("649")) ||
            (text.startsWith("65"))
        ) {
            // Discover
            cardType = resources.getString(R.string.str_discover)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_discover,
                0,
                0,
                0
            )
            isCard = true
        }

        if ((text.startsWith("35"))) {
            // JCB
            cardType = resources.getString(R.string.str_jcb)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.jcb,
                0,
                0,
                0
            )
            isCard = true
        }

        if ((text.startsWith("5018")) ||
            (text.startsWith("5020")) ||
            (text.startsWith("5038")) ||
            (text.startsWith("5893")) ||
            (text.startsWith("6304")) ||
            (text.startsWith("6759")) ||
            (text.startsWith("6761")) ||
            (text.startsWith("6762")) ||
            (text.startsWith("6763"))
        ) {
            // Maestro
            cardType = resources.getString(R.string.str_maestro)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_maestro,
                0,
                0,
                0
            )
            isCard = true
        }

        if ((text.startsWith("4026")) ||
            (text.startsWith("417500")) ||
            (text.startsWith("4508")) ||
            (text.startsWith("4844")) ||
            (text.startsWith("4913")) ||
            (text.startsWith("4917"))
        ) {
            // Visa Electron
            cardType = resources.getString(R.string.str_visa_electron)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_visaelectron,
                0,
                0,
                0
            )

            isCard = true
        }

        // Only when no prefix matched do the label and icon fall back to the generic card.
        if (!isCard) {
            cardType = resources.getString(R.string.str_other)
            etCraditCardNumber.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_credit_card,
                0,
                0,
                0
            )
        }

    }


    /**
     * The CVV and name watchers only clear their error labels while typing. Their contents are
     * checked on focus loss and on submit.
     */
    private val textWatcherCvv: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            tvErrorCvv.visibility = View.GONE
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    private val textWatcherName: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            tvErrorHolderName.visibility = View.GONE
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * On losing focus, an empty number shows the required message; otherwise fewer than 17
     * characters, spaces included, is rejected. With the grouping, 13 digits make "0000 0000 0000
     * 0" (16 characters) and fail, while 14 digits make 17 characters and pass.
     */
    private val focusChangeNumber: View.OnFocusChangeListener =
        View.OnFocusChangeListener { view, hasFocus ->

            if (!hasFocus) {
                if (emptyValidation(
                        etCraditCardNumber.text.toString(),
                        tvErrorNumber,
                        resources.getString(R.string.validation_card_number)
                    )
                ) {
                    if (etCraditCardNumber.text.toString().length < 17) {
                        tvErrorNumber.visibility = View.VISIBLE
                        tvErrorNumber.text =
                            resources.getString(R.string.validation_valid_card_number)
                    } else
                        tvErrorNumber.visibility = View.GONE
                }
            }
        }

    /**
     * After the shape check, the two-digit year is read as 20YY and compared with the current year
     * from Calendar. An earlier year fails. The current year fails only when the entered month is
     * before the current month. Later years pass. emptyValidation has already hidden the error, so
     * the passing paths need no explicit hide.
     */
    private val focusChangeExpiry: View.OnFocusChangeListener =
        View.OnFocusChangeListener { view, hasFocus ->

            if (!hasFocus) {
                if (emptyValidation(
                        etExpiryDate.text.toString(),
                        tvErrorExpiryDate,
                        resources.getString(R.string.validation_expiry_date)
                    )
                ) {
                    // Only the exact "MM/YY" shape of 5 chars with the separator reaches the split,
                    // so index 1 exists.
                    if (etExpiryDate.text.toString().length != 5 || etExpiryDate.text.toString()[2].toString() != EXPIRY_SEPARATOR) {
                        tvErrorExpiryDate.visibility = View.VISIBLE
                        tvErrorExpiryDate.text =
                            resources.getString(R.string.validation_valid_expiry_date)
                    } else {
                        val yearFromCal = Calendar.getInstance().get(Calendar.YEAR)
                        if (yearFromCal > "20${etExpiryDate.text.toString().split("/")[1]}".toInt()) {
                            tvErrorExpiryDate.visibility = View.VISIBLE
                            tvErrorExpiryDate.text =
                                resources.getString(R.string.validation_valid_expiry_date)
                        } else if (yearFromCal == "20${etExpiryDate.text.toString().split("/")[1]}".toInt()) {
                            // Calendar.MONTH is zero-based, the entered month is not
                            val monthFromCal = Calendar.getInstance().get(Calendar.MONTH) + 1
                            if (monthFromCal > etExpiryDate.text.toString()
                                    .split("/")[0].toInt()
                            ) {
                                tvErrorExpiryDate.visibility = View.VISIBLE
                                tvErrorExpiryDate.text =
                                    resources.getString(R.string.validation_valid_expiry_date)
                            }
                        }
                    }

                }
            }
        }

    /**
     * The CVV must be 3 or 4 characters long; only its length is checked here.
     */
    private val focusChangeCvv: View.OnFocusChangeListener =
        View.OnFocusChangeListener { view, hasFocus ->

            if (!hasFocus) {
                if (emptyValidation(
                        etCvv.text.toString(),
                        tvErrorCvv,
                        resources.getString(R.string.validation_cvv)
                    )
                ) {
                    if (etCvv.text.toString().length != 3 && etCvv.text.toString().length != 4) {
                        tvErrorCvv.visibility = View.VISIBLE
                        tvErrorCvv.text = resources.getString(R.string.validation_valid_cvv)
                    }
                }
            }
        }

    /**
     * The holder name only has to be non-empty.
     */
    private val focusChangeHolderName: View.OnFocusChangeListener =
        View.OnFocusChangeListener { view, hasFocus ->

            if (!hasFocus) {
                emptyValidation(
                    etHolderName.text.toString(),
                    tvErrorHolderName,
                    resources.getString(R.string.validation_holder_name)
                )
            }
        }

    /**
     * Sends the trimmed field values as displayed, so the card number keeps its grouping spaces,
     * plus the cardType label set while typing. The response goes to onComplete with
     * ADD_CARD_DETAILS, or to onConnectionError, which calls this again.
     */
    private fun addCardDetails() {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        params.put("card_number", etCraditCardNumber.text.toString().trim())
        params.put("card_holder", etHolderName.text.toString().trim())
        params.put("expiry_date", etExpiryDate.text.toString().trim())
        params.put("cvv", etCvv.text.toString().trim())
        params.put("card_type", cardType)


        RestClient.getInstance().post(
            this, Request.Method.POST,
            ApiList.APIs.addUserCard.url, params, this, RequestCode.ADD_CARD_DETAILS, true, true
        )
    }


    /**
     * Called only from onComplete in checkout mode, with the token returned for the saved card.
     * The plan type is read back from the label that designViewByCheckout filled. The method
     * argument 1 is Volley's constant for POST, the same value as Request.Method.POST in
     * addCardDetails.
     */
    private fun callApiCreatePayment(cardToken: String) {
        val params = JSONObject()
        params.put("user_id", LoginHelper.getInstance()!!.userId)
        params.put("card_id", cardToken)
        params.put("subcriptionPlanType", tvSubscriptionType.text.trim().toString())

        RestClient.getInstance().post(
            this,
            1,
            ApiList.APIs.payment.url,
            params,
            this,
            RequestCode.PAYMENT,
            true,
            true
        )
    }

    /**
     * The type of returnObject depends on the request: each branch casts it, to Cards for
     * ADD_CARD_DETAILS and to JSONObject for PAYMENT.
     */
    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {

            RequestCode.ADD_CARD_DETAILS -> {
                // In checkout mode no dialog is shown yet. The saved card's token goes straight
                // into the payment request, and the dialog appears only after PAYMENT completes.
                if (isCheckout) {
                    val dataModel = (returnObject as Cards)
                    callApiCreatePayment(dataModel.cardToken)
                } else {
                    CommonMethods.showDialogWithTitleDesc(this,
                        resources.getString(R.string.str_success),
                        resources.getString(R.string.str_success_desc),
                        resources.getString(R.string.str_ok),
                        true,
                        object : DialogDismissListener {
                            override fun dismissDialog() {
                                // After the dialog closes, the payment flow reports back through
                                // the shared listener with false and closes this screen. The other
                                // flow opens HomeActivity.
                                when (mContent) {
                                    Content.IS_FROM_PAYMENT -> {
                                        listener!!.onCardAdded(false)
                                        onBackPressed()
                                    }
                                    Content.IS_FROM_OTHER -> {
                                        ActivityNav.getInstance()!!
                                            .callNewActivity(
                                                this@AddCreditCardActivity,
                                                HomeActivity::class.java
                                            )
                                    }
                                    else -> {}
                                }
                            }
                        })
                }

            }

            RequestCode.PAYMENT -> {
                CommonMethods.showDialogWithTitleDesc(this,
                    resources.getString(R.string.str_title_plan_activation),
                    resources.getString(R.string.str_title_payment_dialog_description),
                    resources.getString(R.string.str_ok),
                    true,
                    object : DialogDismissListener {
                        // Copies plan type, expiry flag, expiry date and available searches from
                        // the payment response into the stored user object and saves it before
                        // navigating to HomeActivity.
                        override fun dismissDialog() {
                            val userObj = LoginHelper.getInstance()!!.userObject
                            userObj.planType = (returnObject as JSONObject).getString("planType")
                            userObj.isExpiry = (returnObject as JSONObject).getInt("isExpiry")
                            userObj.expiryDate =
                                (returnObject as JSONObject).getString("expiryDate")
                            userObj.availble_searches =
                                (returnObject as JSONObject).getInt("availble_searches")
                            LoginHelper.getInstance()!!.saveLogin(userObj)

                            ActivityNav.getInstance()!!.callNewActivity(
                                this@AddCreditCardActivity,
                                HomeActivity::class.java
                            )
                        }
                    })
            }

            else -> {}
        }
    }

    /**
     * A failure for either request shows the error text as a toast. The form keeps its values, so
     * the user can submit again.
     */
    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this@AddCreditCardActivity, error)
    }

    /**
     * Only the add-card request is resent after a connection error. A payment request that hits a
     * connection error gets neither a retry nor a message here.
     */
    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {

            RequestCode.ADD_CARD_DETAILS ->
                addCardDetails()

            else -> {}
        }
    }

    /**
     * Submit validates every field first and posts only when all checks pass. "Later" skips card
     * entry and opens HomeActivity.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.llCustom -> {
                if (isValidate()) {
                    addCardDetails()
                }
            }
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.tvLater -> {
                ActivityNav.getInstance()!!.callNewActivity(this, HomeActivity::class.java)
            }

        }
    }

    /**
     * Repeats the focus-loss checks so that a user who never left a field still sees the errors.
     * Kotlin's and evaluates both sides, so the holder name check still runs and shows its message
     * when an earlier field has already failed. Every error label is updated in one pass.
     */
    private fun isValidate(): Boolean {
        var isValid = true

        isValid = isValid and emptyValidation(
            etCraditCardNumber.text.toString(),
            tvErrorNumber,
            resources.getString(R.string.validation_card_number)
        )
        if (isValid) {
            // Uses the same 17-character threshold as the focus listener. An empty number skips
            // this check because isValid is already false.
            if (etCraditCardNumber.text.toString().length < 17) {
                tvErrorNumber.visibility = View.VISIBLE
                tvErrorNumber.text = resources.getString(R.string.validation_valid_card_number)
                isValid = false
            } else
                tvErrorNumber.visibility = View.GONE
        }

        // Unlike the focus check, this does not compare the expiry with the current date. It only
        // requires a non-empty 5-char value with the separator.
        if (emptyValidation(
                etExpiryDate.text.toString().trim(),
                tvErrorExpiryDate,
                resources.getString(R.string.validation_expiry_date)
            )
        ) {
            if (etExpiryDate.text.toString().length != 5 || etExpiryDate.text.toString()[2].toString() != EXPIRY_SEPARATOR) {
                tvErrorExpiryDate.visibility = View.VISIBLE
                tvErrorExpiryDate.text =
                    resources.getString(R.string.validation_valid_expiry_date)
                isValid = false
            } else
                tvErrorExpiryDate.visibility = View.GONE
        } else {
            isValid = false
        }

        if (emptyValidation(
                etCvv.text.toString().trim(),
                tvErrorCvv,
                resources.getString(R.string.validation_cvv)
            )
        ) {
            if (etCvv.text.toString().length != 3 && etCvv.text.toString().length != 4) {
                tvErrorCvv.visibility = View.VISIBLE
                tvErrorCvv.text = resources.getString(R.string.validation_valid_cvv)
                isValid = false
            } else {
                tvErrorCvv.visibility = View.GONE
            }
        } else {
            isValid = false
        }

        isValid = isValid and emptyValidation(
            etHolderName.text.toString().trim(),
            tvErrorHolderName,
            resources.getString(R.string.validation_holder_name)
        )
        return isValid
    }

    /**
     * Shows errorMsg and returns false for empty text; otherwise it hides the label and returns
     * true. Because it hides on success, callers only re-show the label for their own further
     * checks. Whitespace-only text counts as non-empty unless the caller trims it first, as
     * isValidate does and the focus listeners do not.
     */
    private fun emptyValidation(text: String, tvError: TextView, errorMsg: String): Boolean {
        if (text.isEmpty()) {
            tvError.visibility = View.VISIBLE
            tvError.text = errorMsg
            return false
        } else {
            tvError.visibility = View.GONE
            return true
        }
    }

    /**
     * Replaces default back handling with ActivityNav.killActivity, without calling super. The
     * back icon and the payment-flow dialog also close the screen through this method.
     */
    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }
}
