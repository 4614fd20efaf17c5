/*
 * Shows FAQ questions as an accordion in which at most one answer is open at a time. The index of
 * the open row lives in selectedPosition, and -1 means none is open. Taps on a row or on its arrow
 * update that index and rebind every row, and each bind shows or hides its answer by comparing its
 * own position to the index. The RecyclerView passed in is used only to scroll the last row into
 * view when it is tapped.
 */
package com.app.bestride.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.R
import com.app.bestride.model.Faq

class FaqAdapter(val context: Context, var list: List<Faq>, var rv: RecyclerView) :
    RecyclerView.Adapter<FaqAdapter.ViewHolder>() {
    /**
     * Index of the expanded row, or -1 for none. It is shared by every holder because ViewHolder
     * is an inner class.
     */
    var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvQuestions = itemView.findViewById<TextView>(R.id.tvQuestions)
        private val parent = itemView.findViewById<ConstraintLayout>(R.id.parent)
        private val tvAnswer = itemView.findViewById<TextView>(R.id.tvAnswer)
        private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        private val view8 = itemView.findViewById<View>(R.id.view8)

        fun bindData(position: Int, holder: ViewHolder) {

            holder.tvQuestions.text = list[position].question
            holder.tvAnswer.text = list[position].answer


            // Tapping the open row closes it, and tapping another row moves the selection. With
            // row 2 open, a tap on 5 sets 5, and a second tap on 5 sets -1. A full refresh is
            // needed because the previously open row must also be rebound so that it collapses.
            holder.parent.setOnClickListener {
                selectedPosition = if (selectedPosition == position) -1
                else position

                notifyDataSetChanged()
                // Only the final row is scrolled, so an answer opened at the bottom of the list is
                // brought on screen.
                if (position == list.size - 1) {
                    rv.smoothScrollToPosition(position)
                }
            }

            holder.imageView.setOnClickListener {
                selectedPosition = if (selectedPosition == position) -1
                else position

                notifyDataSetChanged()
                if (position == list.size - 1) {
                    rv.smoothScrollToPosition(position)
                }
            }

            // Both branches set the arrow, the answer visibility and the font, so a recycled
            // holder does not keep the look of the row it showed before.
            if (position != selectedPosition) {
                holder.imageView.setImageResource(R.drawable.ic_down_arrow)
                holder.tvAnswer.visibility = View.GONE
                val typeface =
                    ResourcesCompat.getFont(context, R.font.hergon_grotesk_regular)
                holder.tvQuestions.setTypeface(typeface)

            } else {
                holder.imageView.setImageResource(R.drawable.ic_up_arrow_active)
                holder.tvAnswer.visibility = View.VISIBLE
                val typeface =
                    ResourcesCompat.getFont(context, R.font.hergon_grotesk_bold)
                holder.tvQuestions.setTypeface(typeface)

            }

        }
    }
}
