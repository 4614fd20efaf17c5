/*
 * Shows filter chips whose on/off state is stored in each Filter's isSelected flag, so several
 * chips can be on at once. Binding styles a chip from that flag. When on, it gets white text on a
 * green background with a semibold font. When off, it gets regular-weight text in the text color
 * on a gray background. A tap flips the flag in the model, informs the listener and rebinds just
 * that chip.
 */
package com.app.bestride.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.R
import com.app.bestride.listeners.OnItemClickListener
import com.app.bestride.model.Filter

class FilterAdapter(
    var context: Context,
    var list: List<Filter>,
    val listener: OnItemClickListener
) : RecyclerView.Adapter<FilterAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_filters, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle = itemView.findViewById<TextView>(R.id.tv)

        fun bindData(position: Int, holder: ViewHolder) {
            tvTitle.text = list[position].name

            if (list[position].isSelected) {
                tvTitle.setTextColor(context.resources.getColor(R.color.colorWhite))
                tvTitle.setBackgroundResource(R.drawable.bg_green_radius)
                tvTitle.typeface = ResourcesCompat.getFont(context,R.font.hergon_grotesk_semibold)
            } else {
                tvTitle.setTextColor(context.resources.getColor(R.color.colorText))
                tvTitle.setBackgroundResource(R.drawable.bg_gray_radius)
                tvTitle.typeface = ResourcesCompat.getFont(context,R.font.hergon_grotesk_regular)
            }

            // The flag is flipped before the listener runs, so the listener already sees the new
            // state. notifyItemChanged then restyles only this position.
            tvTitle.setOnClickListener {
                list[position].isSelected = !list[position].isSelected
                listener.onItemClick(position)
                notifyItemChanged(position)
            }
        }
    }
}
