/*
 * Shows a list of RecentAddress rows, each with an icon, a title and a location line. The icon is
 * picked by comparing the item's type to two string resources. Rows are inflated from one layout,
 * and the inner ViewHolder's bindData fills them using the adapter's list and context directly.
 * Tapping a row passes its position back to the listener, which then looks up the item itself.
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

import com.app.bestride.R
import com.app.bestride.listeners.OnItemClickListener
import com.app.bestride.model.RecentAddress

class AddressAdapter(var context: Context, var list: List<RecentAddress>, val listener: OnItemClickListener) :
    RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.custom_destination, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rlData = itemView.findViewById<RelativeLayout>(R.id.rlData)
        private val img = itemView.findViewById<ImageView>(R.id.img)
        private val tv = itemView.findViewById<TextView>(R.id.tv)
        private val tvDetail = itemView.findViewById<TextView>(R.id.tvDetail)

        /**
         * The icon is chosen by an exact match of type against the localized resource text, so the
         * stored type must equal that resource's text in the current locale to select either icon.
         */
        fun bindData(position: Int, holder: ViewHolder) {

            if (list[position].type == context.resources.getString(R.string.str_recent)) {
                img.setImageDrawable(context.resources.getDrawable(R.drawable.ic_recent_address))
            }
            else if(list[position].type == context.resources.getString(R.string.str_search)){
                img.setImageDrawable(context.resources.getDrawable(R.drawable.ic_search_address_new))
            }

            holder.tv.text = list[position].drop_title
            holder.tvDetail.text = list[position].drop_location

            // The lambda captures the position at bind time, and the listener receives that index
            // into list, not the item.
            holder.rlData.setOnClickListener {
                listener.onItemClick(position)
            }
        }

    }
}
