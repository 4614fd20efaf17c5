/*
 * Loads the user's search and payment history in one request and shows it in two non-swipeable
 * tabs. onCreate posts the user id, and onComplete casts the reply to History and copies its trip
 * and payment lists. On the first reply it builds the fragments from those lists. A later reply,
 * such as the reload after onActivityResult, only pushes the new payment list into the existing
 * payment fragment. Errors are shown as a toast, while a connection error for this request sends
 * it again.
 */
package com.app.bestride.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.ApiList
import com.app.bestride.api.RequestCode
import com.app.bestride.api.RequestListener
import com.app.bestride.api.RestClient
import com.app.bestride.fragment.PaymentHistoryFragment
import com.app.bestride.fragment.SearchHistoryFragment
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.model.History
import com.app.bestride.model.PaymentHistory
import com.app.bestride.model.SearchHistory

import kotlinx.android.synthetic.main.activity_history.*

import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.viewpagernav.ViewPagerAdapter
import org.qualario.commonlibrary.viewpagernav.ViewPagerModel
import org.json.JSONObject

class HistoryActivity : ParentActivity(), View.OnClickListener, RequestListener<Any> {

    /**
     * Rebuilt on each setFragments call, it holds the title and fragment pairs handed to the
     * adapter.
     */
    private lateinit var viewPagerModels: ArrayList<ViewPagerModel>
    /**
     * Stays null until the first history reply arrives; onComplete uses this null check to choose
     * between building the tabs and refreshing them.
     */
    var searchHistoryFragment: SearchHistoryFragment? = null
    var paymentHistoryFragment: PaymentHistoryFragment? = null
    private var listSearchHistory = ArrayList<SearchHistory>()
    private var listPaymentHistory = ArrayList<PaymentHistory>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        getRideHistory()
    }

    private fun setFragments() {
        viewPagerModels = ArrayList()
        // The fragments receive the lists as they stand when the first reply is handled.
        searchHistoryFragment = SearchHistoryFragment.newInstance(listSearchHistory)
        paymentHistoryFragment = PaymentHistoryFragment.newInstance(listPaymentHistory)
        viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_title_searchhistory), searchHistoryFragment!!))
        viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_title_paymenthistory), paymentHistoryFragment!!))

        val adapter = ViewPagerAdapter(this, supportFragmentManager, viewPagerModels)
        nonSwipeableViewPager.adapter = adapter
        // With two pages, a limit of 1 keeps both fragments alive.
        nonSwipeableViewPager.offscreenPageLimit = 1
        tabLayout.setupWithViewPager(nonSwipeableViewPager)
        val titles = ArrayList<String>().apply {
            add(resources.getString(R.string.str_title_searchhistory))
            add(resources.getString(R.string.str_title_paymenthistory))
        }
        tabLayout.setTitlesAtTabs(titles)

        nonSwipeableViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // This only fires on a page change, so the subtitle of the first tab shown is not set
            // here. Position 0 is search history, and any other position is payment history.
            override fun onPageSelected(position: Int) {
                if (position == 0)
                    toolBar.tvSubTitle.text = resources.getString(R.string.str_hisoty_subtitle)
                else
                    toolBar.tvSubTitle.text = resources.getString(R.string.str_hisoty_payment_subtitle)
            }
        })

    }

    private fun getRideHistory() {
        val jsonParams = JSONObject()
        jsonParams.put("user_id", LoginHelper.getInstance()!!.userId)
        RestClient.getInstance()
            .post(
                this,
                Request.Method.POST,
                ApiList.APIs.getUserAllHistory.url,
                jsonParams,
                this,
                RequestCode.RIDE_HISTORY,
                true,
                true
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("onActivityResult", "onActivityResult")
        // Only an OK result for request code 1003 reloads the history; other results go to super
        // and are otherwise ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1003) {
            getRideHistory()
        }
    }

    override fun onComplete(requestCode: RequestCode, returnObject: Any, message: String) {
        when (requestCode) {
            RequestCode.RIDE_HISTORY -> {
                returnObject as History
                // New lists are created rather than the old ones being cleared, so lists already
                // handed to fragments are not changed in place here.
                listSearchHistory = ArrayList()
                listSearchHistory.addAll(returnObject.tripsHistory)
                listPaymentHistory = ArrayList()
                listPaymentHistory.addAll(returnObject.paymentHistory)
                if(searchHistoryFragment==null){
                    setFragments()
                }else{
                    // On a refresh the search history fragment is not given the new trips; only
                    // the payment list is pushed.
                    paymentHistoryFragment!!.setData(listPaymentHistory)
                }
            }
        }
    }

    override fun onException(statusCode: Int, error: String, requestCode: RequestCode) {
        // There is no retry here, unlike onConnectionError; the server's error text is shown as it
        // is.
        ToastHelper.showMessage(this, error)
    }

    /**
     * Retry on the no-connection dialog sends the history request again.
     */
    override fun onConnectionError(requestCode: RequestCode) {
        when (requestCode) {
            RequestCode.RIDE_HISTORY -> {
                getRideHistory()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }
}
