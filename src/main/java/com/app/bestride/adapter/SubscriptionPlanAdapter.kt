/*
 * Shows a selectable list of subscription plans in a RecyclerView, with one row per list entry,
 * and tracks a single chosen row. onCreateViewHolder inflates the row layout, and onBindViewHolder
 * hands the row to the holder's bindData. bindData fills the texts and paints the row in its
 * selected or unselected style. Tapping a row stores its position in selectedPosition and redraws
 * every row, and selectPlan reports that position to callers.
 */
package com.app.bestride.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.model.SubScriptionPlanModel

import java.util.ArrayList

class SubscriptionPlanAdapter(
    val context: Context,
    val list: ArrayList<SubScriptionPlanModel>
) :
    RecyclerView.Adapter<SubscriptionPlanAdapter.ViewHolder>() {
    /**
     * Starts at 0, so the first plan shows as chosen before any tap; with an empty list it points
     * at no row.
     */
    var selectedPosition = 0

    val selectPlan: Int
        get() = selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.item_subscription_plan_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position,holder)
    }

    override fun getItemCount() = list.size

     inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvSubscriptionType: TextView = itemView.findViewById(R.id.tvSubscriptionType)
        private val tvValidity: TextView = itemView.findViewById(R.id.tvValidity)
        private val tvPlanDescription: TextView = itemView.findViewById(R.id.tvPlanDescription)
        private val tvPlanPrice: TextView = itemView.findViewById(R.id.tvPlanPrice)
        private val llParent: LinearLayout = itemView.findViewById(R.id.llParent)
        private val ivSelectPlan : ImageView=itemView.findViewById(R.id.ivSelectPlan)
        private val llConstraint : ConstraintLayout =itemView.findViewById(R.id.llConstraint)

        fun bindData(position: Int, holder: ViewHolder) {

            holder.tvValidity.text = list[position].planName
            holder.tvPlanDescription.text = list[position].planDescription
            // Formats to two decimals in the default locale, so a price of 9.5 shows as "AU$
            // 9.50".
            holder.tvPlanPrice.text =
                 "AU$ ${String.format("%.2f",list[position].subcriptionPlanPrice.toDouble())}"
             holder.tvSubscriptionType.text = CommonMethods.getPlanType(list[position].subcriptionPlanType)

            // Every bind sets both the icon and the background, because a recycled view keeps the
            // look of whichever row it showed last.
            if (selectedPosition != position) {
                holder.ivSelectPlan.setImageResource(R.drawable.ic_checkbox_untick_gray)
                holder.llConstraint.setBackgroundResource(R.drawable.bg_gray_radius)
            }else{
                holder.llConstraint.setBackgroundResource(R.drawable.bg_green_radius_stroke)
                holder.ivSelectPlan.setImageResource(R.drawable.ic_checkbox_tick)
            }
            // The listener keeps the position captured at bind time. notifyDataSetChanged then
            // rebinds all rows, so the old choice loses its tick and the new one gains it, even
            // when the same row is tapped again.
            holder.llParent.setOnClickListener {
                if (selectedPosition != position) {
                    selectedPosition = position
                }
                notifyDataSetChanged()
            }
        }
    }

}
