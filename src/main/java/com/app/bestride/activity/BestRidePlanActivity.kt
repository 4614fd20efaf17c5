/*
 * Loads the subscription plans for the logged-in user, lists them, and passes the chosen plan on
 * to payment. The plan request is posted from onCreate with this activity as listener. onComplete
 * fills the list and adapter, a connection error sends the same request again, and other errors
 * show a toast. The "isFindRideFragment" extra picks the flow. With it, the back arrow shows,
 * payment opens PaymentActivity for a result and skip goes back. Without it, payment opens
 * AddCreditCardActivity and skip opens HomeActivity.
 */
package com.app.bestride.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.SubscriptionPlanAdapter
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.SubScriptionPlanModel
import com.app.bestride.model.SubscriptionV2
import com.app.bestride.utils.Content

import kotlinx.android.synthetic.main.activity_best_ride_plan.*

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class BestRidePlanActivity : ParentActivity(), RequestListener<Any>, View.OnClickListener {
    /**
     * Assigned only in onComplete. The payment click indexes into it, so it needs the plan
     * response to have arrived first.
     */
    private lateinit var list: ArrayList<SubScriptionPlanModel>
    private var isFindRideFragment: Boolean = false
    /**
     * Created only when the plan list is not empty. Its selectPlan is read as an index into list.
     */
    private lateinit var adapter: SubscriptionPlanAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_best_ride_plan)
        getExtra()
        getBestRidePlan()
        setOnClick()
    }

    private fun getExtra() {
        if (intent.getBooleanExtra("isFindRideFragment", false)) {
            isFindRideFragment = true
            toolBar.ivBack.visibility = View.VISIBLE
        } else {
            toolBar.ivBack.visibility = View.INVISIBLE
            isFindRideFragment = false
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun setAdapter(list: ArrayList<SubScriptionPlanModel>) {
        // An empty list hides the whole plan section and leaves adapter unassigned.
        if (list.isNotEmpty()) {
            llParent.visibility = View.VISIBLE
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            adapter = SubscriptionPlanAdapter(this, list)
            recyclerView.adapter = adapter
        } else {
            llParent.visibility = View.GONE
        }
    }


    private fun setOnClick() {
        btnMakePayment.llCustom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isFindRideFragment) {
                    val intent = Intent(this@BestRidePlanActivity, PaymentActivity::class.java)
                    intent.putExtra("selectPlan", true)
                    // selectPlan indexes the same list that was handed to the adapter, so position
                    // and plan match.
                    intent.putExtra("planType", list[adapter.selectPlan].subcriptionPlanType)
                    intent.putExtra("isFindRideFragment", true)
                    intent.putExtra("isPayment", true)
                    // Request code 1004 is matched in onActivityResult to close this screen after
                    // payment.
                    startActivityForResult(intent, 1004)
                } else {
                    val intent = Intent(this@BestRidePlanActivity, AddCreditCardActivity::class.java)
                    intent.putExtra(AddCreditCardActivity.EXTRA_CONTENT, Content.IS_FROM_OTHER)
                    intent.putExtra("ListData", list[adapter.selectPlan])
                    ActivityNav.instance!!.callActivityIntent(this@BestRidePlanActivity, intent)
                }
            }
        })
        tvSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isFindRideFragment) {
                    onBackPressed()
                } else {
                    ActivityNav.instance!!.callNewActivity(this@BestRidePlanActivity, HomeActivity::class.java)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1004 closes this screen. A cancelled payment leaves the
        // plan list open.
        if (resultCode == Activity.RESULT_OK && requestCode == 1004)
            onBackPressed()
    }

    private fun getBestRidePlan() {
        val jsonObject = JSONObject()
        // The user id comes from the LoginHelper instance, which the !! requires to exist.
        jsonObject.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance().post(this@BestRidePlanActivity, Request.Method.POST, ApiList.APIs.subscriptionPlanList.url, jsonObject, this@BestRidePlanActivity, RequestCode.SUBSCRIPTION_PLAN, true, true)
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.SUBSCRIPTION_PLAN -> {
                list = ArrayList<SubScriptionPlanModel>()
                // The response is cast to SubscriptionV2. A fresh list is built each time, so a
                // repeated response replaces the plans instead of appending to them.
                list.addAll((returnObject as SubscriptionV2).planList)
                setAdapter(list)
            }
            else -> {
                ToastHelper.showMessage(this@BestRidePlanActivity, message)
            }
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        ToastHelper.showMessage(this@BestRidePlanActivity, error)
    }

    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            // Resends the plan request after each connection error, and this code sets no limit on
            // how often.
            RequestCode.SUBSCRIPTION_PLAN -> getBestRidePlan()
            else -> {
            }
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }
}
