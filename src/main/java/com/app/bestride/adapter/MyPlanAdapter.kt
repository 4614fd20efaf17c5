/*
 * Shows subscription plans as a RecyclerView list. Each row shows the plan type from
 * CommonMethods.getPlanType, the plan name with its price, and the description. Tapping a row's
 * upgrade text passes that row's position to the IMyPlan listener, and the host decides what to do
 * with it.
 */
package com.app.bestride.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.CommonMethods
import com.app.bestride.R
import com.app.bestride.model.SubScriptionPlanModel

class MyPlanAdapter(val context: Context, val list: ArrayList<SubScriptionPlanModel>, val myPlanListener: IMyPlan) :
    RecyclerView.Adapter<MyPlanAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_my_plan_layout, parent, false)
        )
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position,holder)
    }
    /**
     * Implemented by the host screen; it receives the adapter position of the plan whose upgrade
     * text was tapped.
     */
    interface IMyPlan{
        fun upgradePlan(position: Int)
    }
    inner class ViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView){
        private val tvSubscriptionType: TextView =itemView.findViewById(R.id.tvSubscriptionType)
        private val tvValidity: TextView=itemView.findViewById(R.id.tvValidity)
        private val tvPlanDescription: TextView=itemView.findViewById(R.id.tvPlanDescription)
        private val tvUpgrade: TextView=itemView.findViewById(R.id.tvUpgrade)


        fun bindData(position: Int, holder: ViewHolder) {
            tvSubscriptionType.text = CommonMethods.getPlanType(list[position].subcriptionPlanType)
            // The price is converted to Double and formatted to two decimals before the trailing
            // period is added, so a price of 9.5 reads "AU$ 9.50.".
            holder.tvValidity.text = list[position].planName + " AU$ "+String.format("%.2f", list[position].subcriptionPlanPrice.toDouble()) + "."
            holder.tvPlanDescription.text = list[position].planDescription


            // The click listener captures the position passed to this bind; each rebind installs a
            // new listener with the current position.
            holder.tvUpgrade.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    myPlanListener.upgradePlan(position)
                }

            })

        }
    }
}
