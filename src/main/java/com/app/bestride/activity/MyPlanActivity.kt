/*
 * Lists the subscription plans and, when the user already has one, shows the current plan in a
 * card above the list. onCreate schedules getBestRidePlan 100 ms later. The response comes back
 * through onComplete with SUBSCRIPTION_PLAN, which reveals the page and renders the HTML header.
 * If the stored plan type is empty, every plan goes to setAdapter; otherwise checkMyPlan fills the
 * cards and lists only what is left. Choosing a plan starts PaymentActivity with request code
 * 1002, and an OK result fetches the plans again.
 */
package com.app.bestride.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.MyPlanAdapter
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.SubScriptionPlanModel
import com.app.bestride.model.SubscriptionV2

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.json.JSONObject

class MyPlanActivity(): ParentActivity(),RequestListener<Any>,View.OnClickListener {

    /**
     * Assigned only by setAdapter, and only when it receives a non-empty list.
     */
    private lateinit var adapter: MyPlanAdapter
    /**
     * Replaced with a fresh list on each successful SUBSCRIPTION_PLAN response, so a refetch never
     * appends to old plans.
     */
    private  lateinit var  list : ArrayList<SubScriptionPlanModel>



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_plan)

        // The request is posted to run 100 ms after onCreate rather than being sent inside it.
        Handler().postDelayed(
            {
               getBestRidePlan()
            },100)

    }

    private fun setAdapter(planList: ArrayList<SubScriptionPlanModel>) {
        // An empty list hides both the heading and the RecyclerView instead of showing an empty
        // list.
        if (planList.size>0) {
            findViewById<TextView>(R.id.tvSelectYourPlan).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
               // A new adapter is built on each call, replacing the one from any earlier fetch.
               adapter = MyPlanAdapter(this, planList,object :MyPlanAdapter.IMyPlan{
                override fun upgradePlan(position: Int) {
                    // The position indexes the list passed to setAdapter. After checkMyPlan this
                    // is the filtered list, not the full plan list.
                    Log.e("PlanType",planList[position].subcriptionPlanType)
                    val intent = Intent(this@MyPlanActivity,PaymentActivity::class.java)
                    intent.putExtra("isPayment",true)
                    intent.putExtra("selectPlan",true)
                    intent.putExtra("planType",planList[position].subcriptionPlanType)
                    // 1002 is the code that onActivityResult checks before refetching.
                    startActivityForResult(intent,1002)
                }

            })

            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        } else {
            findViewById<TextView>(R.id.tvSelectYourPlan).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed payment leaves the screen unchanged; only an OK result for 1002
        // reloads the plans.
        if (requestCode == 1002 && resultCode == RESULT_OK ) {
            getBestRidePlan()
        }
    }
    private fun setSpannedText(headerText: String) {
        // Only this exact style block is removed before parsing. A version with different spacing
        // or quotes stays in the text.
        val htmlData = headerText.replace("<style> b{color:\"#fff\";}</style>", "")
            // The mode flag exists only from API 24 (N), so older devices use the single-argument
            // overload.
            val text = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(htmlData, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(htmlData)
            findViewById<TextView>(R.id.tvSubTitle).text =
                text

    }
    private fun getBestRidePlan() {
        val json = JSONObject()
        // The request body carries only the logged-in user's id.
        json.put("user_id", LoginHelper.getInstance().userId)
        RestClient.getInstance().post(
            this,
            Request.Method.POST,
            ApiList.APIs.subscriptionPlanList.url,
            json,
            this,
            RequestCode.SUBSCRIPTION_PLAN,
            true,
            true
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onComplete(
        requestCode: RequestCode,
        returnObject: Any,
        message: String
    ) {
        when (requestCode) {


            RequestCode.SUBSCRIPTION_PLAN -> {
                findViewById<LinearLayout>(R.id.llParent).visibility=VISIBLE
                list = ArrayList()
                // After this cast, Kotlin smart-casts returnObject, so the next line can read
                // planHeader without casting again.
                list.addAll((returnObject as SubscriptionV2).planList)
                setSpannedText(returnObject.planHeader)
                // An empty stored plan type means the user has no current plan, so the
                // current-plan card is hidden and every plan is selectable.
                if (LoginHelper.getInstance().getPlanType() == "") {
                    findViewById<LinearLayout>(R.id.llCurrentPlan).visibility=GONE
                    setAdapter(list)
                } else{
                    findViewById<LinearLayout>(R.id.llCurrentPlan).visibility=VISIBLE
                    checkMyPlan(list)
                }
            }




            else -> {
                // Any other request code only shows the server message.
                ToastHelper.showMessage(this, message)

            }
        }
    }

    override fun onException(
        statusCode: Int,
        error: String,
        requestCode: RequestCode
    ) {
        // Every exception, whatever the request, shows the error text and is not retried.
        ToastHelper.showMessage(this, error)

    }

    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {


            // Each connection error on the plan request sends it again immediately, with no
            // counter.
            RequestCode.SUBSCRIPTION_PLAN -> getBestRidePlan()

            else -> {}
        }
    }
    @SuppressLint("SetTextI18n")
    private fun checkMyPlan(planList: List<SubScriptionPlanModel>) {
        Log.e("myPlanTYPE",LoginHelper.getInstance().getPlanType())
        // Plans that are neither the current plan nor shown in the second card remain selectable
        val selectablePlans = ArrayList<SubScriptionPlanModel>()
        // Each pass overwrites the same views, so if several plans match a card, the last match is
        // the one shown.
        for (k in planList.indices) {
            if (planList[k].subcriptionPlanType == LoginHelper.getInstance().getPlanType() ) {
                findViewById<ConstraintLayout>(R.id.llConstraint).visibility=VISIBLE
                findViewById<TextView>(R.id.tvSubscriptionType).text=CommonMethods.getPlanType(planList[k].subcriptionPlanType)
                // For example, a plan named "Monthly" priced 9.5 shows "Monthly AU$ 9.50.".
                // String.format uses the default locale, so the decimal separator can differ.
                findViewById<TextView>(R.id.tvValidity).text="${planList[k].planName} AU$ ${String.format("%.2f", planList[k].subcriptionPlanPrice.toDouble())}."
                findViewById<TextView>(R.id.tvPlanDescription).text=planList[k].planDescription
                // The case-insensitive "batch" match shows the remaining-search count. For
                // example, 0 gives "No searches left" and 3 gives "3 searches left".
                if (planList[k].subcriptionPlanType.equals("batch",true)){
                    findViewById<TextView>(R.id.tvFreeSearchesLeft).visibility=VISIBLE
                    if(LoginHelper.getInstance().getAvailableSearches()==0){
                        findViewById<TextView>(R.id.tvFreeSearchesLeft).visibility=VISIBLE
                        findViewById<TextView>(R.id.tvFreeSearchesLeft).text="No searches left"
                    }
                    else{
                        findViewById<TextView>(R.id.tvFreeSearchesLeft).visibility=VISIBLE
                        findViewById<TextView>(R.id.tvFreeSearchesLeft).text="${LoginHelper.getInstance().getAvailableSearches()} searches left"
                    }
                }else{
                    findViewById<TextView>(R.id.tvFreeSearchesLeft).visibility=GONE
                }

            } else {
                // On the path from onComplete the plan type is already non-empty, so in practice
                // the plan's description decides whether it fills the second card.
                if (LoginHelper.getInstance().getPlanType().isNotEmpty()&&planList[k].description.isNotEmpty()) {
                    findViewById<ConstraintLayout>(R.id.llConstraint2).visibility=VISIBLE
                    findViewById<TextView>(R.id.tvSubscriptionType2).text=CommonMethods.getPlanType(planList[k].subcriptionPlanType)
                    findViewById<TextView>(R.id.tvValidity2).text="${planList[k].planName} AU$ ${String.format("%.2f", planList[k].subcriptionPlanPrice.toDouble())}."
                    findViewById<TextView>(R.id.tvPlanDescriptionSecond).text=planList[k].planDescription
                    if (planList[k].subcriptionPlanType.equals("batch",true)){
                        findViewById<TextView>(R.id.tvFreeSearchesLeft2).visibility=VISIBLE
                        if(LoginHelper.getInstance().getAvailableSearches()==0){
                            findViewById<TextView>(R.id.tvFreeSearchesLeft2).visibility=VISIBLE
                            findViewById<TextView>(R.id.tvFreeSearchesLeft2).text="No searches left"
                        }
                        else{
                            findViewById<TextView>(R.id.tvFreeSearchesLeft2).visibility=VISIBLE
                            findViewById<TextView>(R.id.tvFreeSearchesLeft2).text="${LoginHelper.getInstance().getAvailableSearches()} searches left"
                        }
                    }else{
                        findViewById<TextView>(R.id.tvFreeSearchesLeft2).visibility=GONE
                    }
                } else {
                    selectablePlans.add(planList[k])
                }
            }


        }
        // When every plan went to a card, this list is empty and setAdapter hides the selection
        // list.
        setAdapter(selectablePlans)
    }

    override fun onBackPressed() {
        // Like the terms screen, back skips super and closes only through
        // ActivityNav.killActivity.
        ActivityNav.instance!!.killActivity(this)
    }

    override fun onClick(v: View?) {
        // Only the back icon is handled; any other clicked id does nothing.
        when(v!!.id){
            R.id.ivBack ->{
                onBackPressed()
            }
        }
    }
}
