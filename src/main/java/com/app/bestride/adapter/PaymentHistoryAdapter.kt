/*
 * Shows a list of past subscription payments in a RecyclerView, one inflated row per
 * PaymentHistory entry. Each bind fills the row's text, a formatted price, an expiry note and a
 * status-dependent icon, label and colour. Tapping a row's repeat area hands the row index back to
 * the PaymentHistoryListerner passed in at construction, which decides what to do with it.
 */
package com.app.bestride.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.model.PaymentHistory

/**
 * The adapter reads from the given list directly, so the caller owns it and must notify the
 * adapter after changing it.
 */
class PaymentHistoryAdapter(val context: Context, val list : ArrayList<PaymentHistory>, val paymentHistoryListerner: PaymentHistoryListerner): RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> () {

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_payment_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding work lives in the holder, which reads the list through the inner class reference
        // to the adapter.
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val tvTransaction = itemView.findViewById<TextView>(R.id.tvTransaction)
        private val tvPaymentDate = itemView.findViewById<TextView>(R.id.tvPaymentDate)
        private val tvSubscriptionType = itemView.findViewById<TextView>(R.id.tvSubscriptionType)
        private val tvValidity = itemView.findViewById<TextView>(R.id.tvValidity)
        private val tvPlanDescription = itemView.findViewById<TextView>(R.id.tvPlanDescription)
        private val tvPlanStatus = itemView.findViewById<TextView>(R.id.tvPlanStatus)
        private val tvPrice = itemView.findViewById<TextView>(R.id.tvPrice)
        private val tvRetry = itemView.findViewById<TextView>(R.id.tvRetry)
        private val rlRepeat = itemView.findViewById<RelativeLayout>(R.id.rlRepeat)
        private val ivSelectPlan = itemView.findViewById<ImageView>(R.id.ivSelectPlan)
        private val tvExpiryDate = itemView.findViewById<TextView>(R.id.tvExpiryDate)

        /**
         * Every view is set on every bind, because RecyclerView reuses holders and any field left
         * untouched would keep the previous row's value.
         */
        fun bindData(position: Int, holder: ViewHolder) {

            val paymentHistory = list[position]

            holder.tvTransaction.text = paymentHistory.transactionId

            holder.tvPaymentDate.text = paymentHistory.transactionDate

            // The raw plan type goes through CommonMethods.getPlanType for display, while the raw
            // value is still used for the Batch check below.
            holder.tvSubscriptionType.text = CommonMethods.getPlanType(list[position].subcriptionPlanType)

            holder.tvValidity.text = paymentHistory.planName

            holder.tvPlanDescription.text = paymentHistory.planDescription

            // The price is converted to Double and shown with two decimals, so 12.5 becomes "AU$
            // 12.50"; the decimal separator follows the default locale.
            holder.tvPrice.text = "AU$ " + String.format("%.2f", paymentHistory.subcriptionPlanPrice.toDouble())


            // Only the exact type "Batch" hides the expiry; every other value, including a
            // differently cased one, shows "(valid till ...)".
            if(paymentHistory.subcriptionPlanType != "Batch") {
                holder.tvExpiryDate.text =  "(valid till " + paymentHistory.expiryDate+ ")"
            } else {
                // Clearing the text is needed so a recycled row doesn't keep an older row's expiry
                // note.
                holder.tvExpiryDate.text =  ""
            }


            // Only the exact status "SUCCESS" counts as successful; any other value is shown as a
            // failed payment with a retry label.
            if(paymentHistory.paymentStatus == "SUCCESS" ) {

                holder.tvPlanStatus.text = "Successful"

                holder.tvRetry.text = "Repeat"

                holder.ivSelectPlan.setImageResource(R.drawable.ic_checkbox_tick)

                holder.tvPlanStatus.setTextColor(context.resources.getColor(R.color.colorPrimary))

            } else {
                holder.ivSelectPlan.setImageResource(R.drawable.ic_failed_mark)

                holder.tvRetry.text = "Retry"

                holder.tvPlanStatus.text = "Failed"

                holder.tvPlanStatus.setTextColor(context.resources.getColor(R.color.colorRed))
            }

            holder.rlRepeat.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {


                    // The index passed is the position at bind time, so the listener maps it back
                    // into its own copy of the list.
                    paymentHistoryListerner.navigateToPayment(position)

                }
            })
        }
    }



    /**
     * Callback implemented by the screen hosting the list to react when a row's repeat or retry
     * area is tapped.
     */
    interface PaymentHistoryListerner {

        fun navigateToPayment(position: Int)
    }

}
