/*
 * Shows the signed-in user's saved cards and lets them add, remove or set a default card, and in
 * payment mode pay for a plan with the selected card. onCreate sends the card fetch, and every
 * network reply comes back through onComplete, onException or onConnectionError, keyed by
 * RequestCode. Each reply that carries cards replaces list and goes through setAdapter, which
 * rebuilds the adapter, stores the card-registered flag in LoginHelper and shows or hides the
 * payment button. The "isPayment" intent extra gates the payment button everywhere, and "planType"
 * supplies the plan that is paid for. Adapter callbacks pass positions into list, so list must
 * already be loaded when they fire.
 */
package com.app.bestride.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.PaymentAdapter
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.listeners.AddCardListener
import com.app.bestride.listeners.DialogConfirmationListener
import com.app.bestride.listeners.DialogDismissListener
import com.app.bestride.listeners.SetDefaultCardListener
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.Cards
import com.app.bestride.utils.Content
import kotlinx.android.synthetic.main.activity_payment.*
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class PaymentActivity : ParentActivity(), View.OnClickListener, PaymentAdapter.onClickRemove, RequestListener<Any> {

    /**
     * Read from the intent only in payment mode; it picks the subtitle, is passed to the adapter,
     * and decides whether RESULT_OK is set after a payment.
     */
    private var selectPlan: Boolean = false
    private var isHistory: Boolean = false
    private var isBestRidePlan: Boolean = false
    /**
     * Set just before the payment request so the PAYMENT reply can choose its dialog text.
     */
    var planTypeSelected: String = ""
    private lateinit var adapter: PaymentAdapter
    /**
     * Replaced with a fresh ArrayList on every card-returning reply; adapter positions index into
     * it.
     */
    private lateinit var list: ArrayList<Cards>
    /**
     * setAdapter sets this to false when the fetched list is empty, and the make-payment click
     * then does nothing.
     */
    private var isCardAvailable: Boolean = true

    companion object {
        /**
         * Held in the companion, so it outlives any one screen; it gets the default card after
         * each set-default reply.
         */
        var listener: SetDefaultCardListener? = null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // getUserCard sends the fetch first, and getExtra then sets the button from the extras;
        // whichever runs later, visiblePaymentButton re-checks "isPayment", so a non-payment
        // screen keeps the button hidden.
        getUserCard(true)
        getExtra()
    }

    private fun getExtra() {
        // Without "isPayment", selectPlan and isHistory stay false, so a payment made from here
        // would only close the screen.
        if (intent.getBooleanExtra("isPayment", false)) {
            btnMakePayment.visibility = View.VISIBLE
            selectPlan = intent.getBooleanExtra("selectPlan", false)
            isHistory = intent.getBooleanExtra("isHistory", false)
            isBestRidePlan = intent.getBooleanExtra("isFindRideFragment", false)
            if (selectPlan) {
                toolBar.tvSubTitle.text = resources.getString(R.string.str_payment_select_subtittle)
            } else {
                toolBar.tvSubTitle.text = resources.getString(R.string.str_payment_subtittle)
            }

        } else {
            btnMakePayment.visibility = View.GONE
        }
    }

    /**
     * Applies the "isPayment" gate to any visibility change; for example,
     * visiblePaymentButton(View.VISIBLE) without the extra still gives GONE.
     */
    private fun visiblePaymentButton(visibility: Int) {
        if (intent.getBooleanExtra("isPayment", false)) {
            btnMakePayment.visibility = visibility
        } else {
            btnMakePayment.visibility = View.GONE
        }
    }

    /**
     * showLoader is false when the add-card screen reports a new card without asking for a dialog.
     */
    private fun getUserCard(showLoader: Boolean) {
        val request = JSONObject()
        request.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance().post(
            this, Request.Method.POST, ApiList.APIs.getUserCard.url,
            request, this, RequestCode.GET_CARD_DETAILS, showLoader, true
        )
    }

    /**
     * The reply is the whole updated card list, handled under SET_AS_DEFAULT_CARD.
     */
    private fun setCardAsDefault(cardToken: String?) {
        val request = JSONObject()
        request.put("user_id", LoginHelper.getInstance()!!.userId)
        request.put("card_id", cardToken)

        RestClient.getInstance().post(
            this, Request.Method.POST, ApiList.APIs.setCardAsDefault.url,
            request, this, RequestCode.SET_AS_DEFAULT_CARD, true, true
        )
    }

    /**
     * The id sent is the card's cardToken from list, and the reply is the remaining cards.
     */
    private fun removeUserCard(cardId: String?) {
        val request = JSONObject()
        request.put("user_id", LoginHelper.getInstance()!!.userId)
        request.put("card_id", cardId)
        RestClient.getInstance().post(
            this, Request.Method.POST, ApiList.APIs.removeUserCard.url,
            request, this, RequestCode.REMOVE_CARD, true, true
        )
    }

    /**
     * The literal 1 is Volley's Request.Method.POST. The plan type is stored first so that
     * onComplete can read it.
     */
    private fun callApiCreatePayment(cardId: String, planType: String) {
        planTypeSelected = planType
        val request = JSONObject()
        request.put("user_id", LoginHelper.getInstance()!!.userId)
        request.put("card_id", cardId)
        request.put("subcriptionPlanType", planType)
        RestClient.getInstance().post(
            this, 1, ApiList.APIs.payment.url,
            request, this, RequestCode.PAYMENT, true, true
        )
    }

    /**
     * The button is shown first for every success; for card replies, setAdapter may hide it again
     * when the list is empty.
     */
    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        visiblePaymentButton(View.VISIBLE)
        when (requestCode) {
            RequestCode.GET_CARD_DETAILS -> {
                this.list = ArrayList()
                list.addAll((returnObject as Collection<Cards>))
                setAdapter(list)
            }

            RequestCode.SET_AS_DEFAULT_CARD -> {
                this.list = ArrayList()
                list.addAll((returnObject as Collection<Cards>))
                setAdapter(list)
                // listener gets one call for each card flagged isDefault == 1.
                for (i in 0 until list.size) {
                    if (list[i].isDefault == 1) {
                        listener?.setDefaultCard(list[i])
                    }
                }

            }
            RequestCode.REMOVE_CARD -> {
                this.list = ArrayList()
                list.addAll((returnObject as Collection<Cards>))
                setAdapter(list)
            }
            RequestCode.PAYMENT -> {

                // The comparison ignores case, so a stored plan "Monthly" with "batch" selected
                // gives the new description, and any other pair gives the standard one.
                var description =
                    if (LoginHelper.getInstance()!!.userObject.planType.equals("monthly", true)
                        && planTypeSelected.equals("batch", true)
                    )
                        resources.getString(R.string.str_payment_dialog_new_description)
                    else
                        resources.getString(R.string.str_title_payment_dialog_description)


                CommonMethods.showDialogWithTitleDesc(this, resources.getString(R.string.str_title_plan_activation), description, resources.getString(R.string.str_ok),
                    true, object : DialogDismissListener {
                        override fun dismissDialog() {

                            // The session user is changed only once the dialog is dismissed, using
                            // planType, isExpiry, expiryDate and availble_searches from the
                            // payment reply, and is then saved. org.json's getString and getInt
                            // throw if a key is absent.
                            val userObject = LoginHelper.getInstance()!!.userObject
                            userObject.planType = (returnObject as JSONObject).getString("planType")
                            userObject.isExpiry = (returnObject as JSONObject).getInt("isExpiry")
                            userObject.expiryDate = (returnObject as JSONObject).getString("expiryDate")
                            userObject.availble_searches =
                                (returnObject as JSONObject).getInt("availble_searches")
                            LoginHelper.getInstance()!!.saveLogin(userObject)
                            // Both selectPlan branches return RESULT_OK to the caller; without
                            // selectPlan the screen closes with no result set.
                            if (selectPlan && isHistory) {
                                val intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                onBackPressed()
                            } else if (selectPlan) {
                                val intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                onBackPressed()
                            } else {
                                onBackPressed()
                            }
                        }
                    })
            }
        }
    }

    /**
     * A payment failure shows the button again, and other failures except removal hide it; the
     * error text is always shown in a toast.
     */
    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.PAYMENT -> {
                visiblePaymentButton(View.VISIBLE)
            }
            // A failed removal keeps the cards shown, as none was removed.
            RequestCode.REMOVE_CARD -> {
                setAdapter(list)
            }

            else -> {
                visiblePaymentButton(View.GONE)

            }
        }

        ToastHelper.showMessage(this, error)
    }

    /**
     * Only the card fetch is retried, with the loader, each time the user taps Retry on the
     * no-connection dialog. Other requests just stop on a connection error.
     */
    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.GET_CARD_DETAILS -> {
                getUserCard(true)
            }
        }
    }


    /**
     * The position is read only when the user confirms, so it indexes whatever list holds at that
     * moment.
     */
    override fun onRemoveCard(pos: Int, isDefault: Int) {
        CommonMethods.showConfirmationDialog(this, true,
            resources.getString(R.string.str_delete_payment), resources.getString(R.string.str_remove_confirmation_desc),
            resources.getString(R.string.str_cancel), resources.getString(R.string.str_confirm),
            null, object : DialogConfirmationListener {
                override fun onConfirmClick() {
                    removeUserCard(list[pos].cardToken)
                }

                override fun onCancleClick() {
                }
            })
    }

    override fun onSetDefaultCard(pos: Int, isDefault: Int) {
        // Tapping a card that is already default sends no request and only shows a toast.
        if (list[pos].isDefault != 1) {
            setCardAsDefault(list[pos].cardToken)
        } else {
            ToastHelper.showMessage(
                this@PaymentActivity,
                "This card is already set as default"
            )
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llCustom -> {
                Log.e("btnmakepayment", "btnmakepayment")
                // Payment runs only when cards exist, and it uses the card at the adapter's
                // selected index.
                if (isCardAvailable) {
                    // An empty "planType" extra shows an error toast instead of sending a payment.
                    if (intent.getStringExtra("planType") != "") {
                        callApiCreatePayment(
                            list[adapter.getSelectedIndex()].cardToken,
                            intent.getStringExtra("planType")!!
                        )
                    } else {

                        ToastHelper.showMessage(this, "Something went wrong please try again later")
                    }
                }
            }
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.rlAddPayment -> {
                // The callback is set on AddCreditCardActivity's static field before launch, so
                // adding a card triggers a refetch here.
                AddCreditCardActivity.listener = object : AddCardListener {
                    override fun onCardAdded(isDialogRequired: Boolean) {
                        getUserCard(isDialogRequired)
                    }
                }
                val intent = Intent(this, AddCreditCardActivity::class.java)
                intent.putExtra(AddCreditCardActivity.EXTRA_CONTENT, Content.IS_FROM_PAYMENT)
                ActivityNav.getInstance()!!.callActivityIntent(this, intent)
            }
        }
    }

    /**
     * Back always closes through ActivityNav.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    /**
     * A non-empty list sets the registered-card flag to 1 and builds a new adapter with
     * selectPlan. An empty list sets the flag to 0 and hides the list and the button directly,
     * bypassing the "isPayment" check.
     */
    private fun setAdapter(list: ArrayList<Cards>) {
        if (list.size > 0) {
            LoginHelper.getInstance()!!.setIsRegisteredCard(1)
            isCardAvailable = true
            recyclerView.visibility = View.VISIBLE
            recyclerView.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerView.isNestedScrollingEnabled = false
            adapter = PaymentAdapter(
                this,
                list,
                this, selectPlan
            )
            recyclerView.adapter = adapter
            visiblePaymentButton(View.VISIBLE)
        } else {
            LoginHelper.getInstance()!!.setIsRegisteredCard(0)
            recyclerView.visibility = View.GONE
            isCardAvailable = false
            btnMakePayment.visibility = View.GONE
        }
    }
}
