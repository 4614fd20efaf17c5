/*
 * Lists past payments, or a no-data message when there are none, and lets a row reopen the payment
 * screen. The list arrives through arguments under "PaymentHistory" and is bound in
 * onActivityCreated. The host can later push a fresh list with setData, which rebuilds the
 * adapter. Tapping a row starts PaymentActivity from the host activity for a result, so the result
 * is delivered to that activity rather than to this fragment.
 */
package com.app.bestride.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.R
import com.app.bestride.activity.PaymentActivity
import com.app.bestride.adapter.PaymentHistoryAdapter
import com.app.bestride.model.PaymentHistory

class PaymentHistoryFragment : Fragment() {

    @SuppressLint("StaticFieldLeak")
    private lateinit var mContext: Context
    private var list: ArrayList<PaymentHistory> = ArrayList()

    private fun getExtra() {
        val bundle = arguments
        if (bundle != null) {
            // The cast requires the key to hold a list; a missing key gives null and the cast
            // fails.
            list = bundle.getSerializable("PaymentHistory") as ArrayList<PaymentHistory>
        }
    }

    /**
     * Replaces the list and rebinds at once, so it may only be called after the view exists, since
     * requireView throws before that.
     */
    fun setData(listPaymentHistory: ArrayList<PaymentHistory>){
        list = listPaymentHistory
        setAdapter()
    }

    companion object {
        fun newInstance(listPaymentHistory: ArrayList<PaymentHistory>): PaymentHistoryFragment {
            val fragment = PaymentHistoryFragment()
            val bundle = Bundle()
            bundle.putSerializable("PaymentHistory", listPaymentHistory)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate is only called on an attached fragment, so context is non-null here.
        mContext = context!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getExtra()
        setAdapter()
    }

    private fun setAdapter(){
        // An empty list makes the placeholder visible and takes the old adapter away.
        if (list.isNotEmpty()){
            requireView().findViewById<TextView>(R.id.tvNoDataAvailable).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
            // The listener reads list at click time, so position indexes the list that the current
            // adapter was built from.
            val adapter = PaymentHistoryAdapter(mContext, list, object : PaymentHistoryAdapter.PaymentHistoryListerner{
                override fun navigateToPayment(position: Int) {
                    val intent =  Intent(activity!!, PaymentActivity::class.java)
                    intent.putExtra("isPayment", true)
                    intent.putExtra("isHistory", true)
                    intent.putExtra("selectPlan", true)
                    intent.putExtra("planType", list[position].subcriptionPlanType)
                    // Request code 1003 identifies this launch when the result reaches the host
                    // activity's onActivityResult.
                    activity!!.startActivityForResult(intent, 1003)
                }

            })
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        } else {
            requireView().findViewById<TextView>(R.id.tvNoDataAvailable).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = null
        }
    }
}
