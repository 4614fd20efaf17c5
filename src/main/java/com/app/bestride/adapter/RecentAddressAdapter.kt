/*
 * Lists recent drop-off addresses in a RecyclerView, showing each entry's drop_title and reporting
 * taps as a row index to the OnItemClickListener. Each bind also replaces the row's layout params
 * so every item has a 10dp bottom margin and the last item gets an extra 10dp right margin.
 */
package com.app.bestride.adapter

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.R
import com.app.bestride.listeners.OnItemClickListener
import com.app.bestride.model.RecentAddress

/**
 * The list is a mutable property, so the caller can swap it, but must notify the adapter
 * afterwards.
 */
class RecentAddressAdapter (var context: Context, var list : List<RecentAddress>,val listener: OnItemClickListener): RecyclerView.Adapter<RecentAddressAdapter.ViewHolder> () {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_recent_address, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Logs every bound position at error level, which also fires during scrolling.
        Log.e("recent Position", position.toString())
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val constraintItem = itemView.findViewById<ConstraintLayout>(R.id.constraintItem)
        private val tvAddress = itemView.findViewById<TextView>(R.id.tvAddress)
        private val llItem = itemView.findViewById<LinearLayout>(R.id.llItem)

        fun bindData(position: Int, holder: ViewHolder) {
            holder.tvAddress.text = list[position].drop_title

            // Converts 10dp to pixels for this screen; at a density of 2.0 this gives 20px.
            val noOfPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,context.resources.displayMetrics)

             // The last row is matched by comparing against the list's current size, so it gets a
             // right margin that other rows don't.
             if(position == list.size - 1) {

                 // New WRAP_CONTENT params replace whatever params the row layout declared, in
                 // both branches.
                 val constraintParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                     ViewGroup.LayoutParams.WRAP_CONTENT)
                 constraintParams.setMargins(0, 0, noOfPx.toInt(), noOfPx.toInt())
                 holder.constraintItem.layoutParams = constraintParams
             } else {

                 val constraintParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                     ViewGroup.LayoutParams.WRAP_CONTENT)
                 constraintParams.setMargins(0, 0, 0, noOfPx.toInt())
                 holder.constraintItem.layoutParams = constraintParams

             }

            holder.llItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Reports the position captured at bind time rather than looking it up at
                    // click time.
                    listener.onItemClick(position)
                }
            })
        }
    }

}
