/*
 * Shows past rides from a list of SearchHistory entries. Each row has a route image loaded with
 * Glide, a price, pickup and drop-off text and the creation time. Each bind reads one entry and
 * writes it straight into the row's views, and rows have no click handling.
 */
package com.app.bestride.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.R
import com.app.bestride.model.SearchHistory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

class HistoryAdapter(
    val context: Context,
    val list: ArrayList<SearchHistory>
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvLocationDate = itemView.findViewById<TextView>(R.id.tvLocationDate)
        private val tvPrice = itemView.findViewById<TextView>(R.id.tvPrice)
        private val ivRoute = itemView.findViewById<ImageView>(R.id.ivRoute)
        private val tvPickUp = itemView.findViewById<TextView>(R.id.tvPickUp)
        private val tvDropOff = itemView.findViewById<TextView>(R.id.tvDropOff)

        fun bindData(position: Int, holder: ViewHolder) {

            val searchHistory = list[position]

            // The image is cached on disk in both original and transformed forms. The placeholder
            // is shown while loading and remains if the load fails, so a recycled row shows the
            // placeholder rather than the previous route image.
            val requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_history_placeholder)
                .error(R.drawable.ic_history_placeholder)

            Glide.with(context)
                .load(searchHistory.route_image)
                .apply(requestOptions)
                .into(holder.ivRoute)

            // Price is compared as text, so only the exact string "0.0" becomes the free label.
            // Values such as "0" or "0.00" are shown as they are.
            if (searchHistory.price == "0.0") {
                tvPrice.text = context.resources.getString(R.string.str_free)
            } else {
                tvPrice.text = searchHistory.price
            }

            tvPickUp.text = searchHistory.pickup_location
            tvDropOff.text = searchHistory.drop_location
            // createdAt is shown unformatted, exactly as stored.
            tvLocationDate.text = searchHistory.createdAt
        }
    }
}
