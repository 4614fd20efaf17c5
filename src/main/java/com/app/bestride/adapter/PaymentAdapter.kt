/*
 * Lists saved payment cards in one of two modes chosen by selectPlan. In selection mode each row
 * shows a checkbox and hides its remove and expiry views. Only one row is ticked, tracked in
 * selectedPosition, which is shared by all view holders and read back through getSelectedIndex. In
 * management mode each row shows remove and a default-card marker, and taps go to the
 * onClickRemove callbacks. isFirstTime controls whether binding may still preselect the default
 * card.
 */
package com.app.bestride.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.R
import com.app.bestride.model.Cards

class PaymentAdapter(var context: Context, var list: List<Cards>,var onClickRemoveObject: onClickRemove,
    var selectPlan:Boolean) :
    RecyclerView.Adapter<PaymentAdapter.ViewHolder>() {

    /**
     * -1 means no card is chosen. It stays -1 in management mode and in selection mode when no
     * card has isDefault 1 and the user has not tapped a row.
     */
    var selectedPosition:Int=-1
    /**
     * Cleared only when the user taps a different row in selection mode; from then on, binding no
     * longer moves the selection.
     */
    var isFirstTime:Boolean=true


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_payment, parent, false)
        )
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position,holder)
    }
    /**
     * Callers should handle -1, which means no card is selected.
     */
    fun getSelectedIndex():Int{
       return selectedPosition
    }

    /**
     * Both callbacks receive the row position and that card's isDefault flag, so the host can
     * treat the default card differently.
     */
    interface onClickRemove{
        fun onRemoveCard(pos:Int, isDefault: Int)
        fun onSetDefaultCard(pos:Int, isDefault: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val accountNo: TextView = itemView.findViewById(R.id.AccountNo)
        private val llItem : LinearLayout=itemView.findViewById(R.id.llItem)
        private val expireDateName: TextView = itemView.findViewById(R.id.ExpireDateName)
        private val cardHolderName: TextView = itemView.findViewById(R.id.CardHolderName)
        private val tvRemove: TextView = itemView.findViewById(R.id.tvRemove)
        private val ivCardLogo: ImageView = itemView.findViewById(R.id.ivCardLogo)
        private val ivSelectCard: ImageView= itemView.findViewById(R.id.ivSelectCard)
        private val ivSelectPlan: ImageView= itemView.findViewById(R.id.ivSelectPlan)
        private val parent: ConstraintLayout=itemView.findViewById(R.id.parent)
        private val view:View=itemView.findViewById(R.id.view)

        fun bindData(position: Int, holder: ViewHolder) {

            holder.cardHolderName.text= list[position].card_holder
            holder.accountNo.text= list[position].card_number
            // The localized "expires on" label is joined to the card's expiry_date with a single
            // space.
            holder.expireDateName.text=context.resources.getString(R.string.str_expires_on)+" "+list[position].expiry_date

           // Context.getDrawable needs API 21, so below Lollipop this bind does not set a logo.
           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               // card_type is compared with localized string resources in the order below, and the
               // first match picks the logo. Any type that matches none of them gets the generic
               // credit-card icon.
               when {
                   list[position].card_type == context.resources.getString(R.string.str_visa) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_visa_card_small))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_master) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_master_card))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_american_exp) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_americanexpress))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_dinner) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_dinersclub))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_discover) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_discover))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_jcb) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.jcb))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_maestro) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_maestro))
                   }
                   list[position].card_type == context.resources.getString(R.string.str_visa_electron) -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_visaelectron))
                   }
                   else -> {
                       holder.ivCardLogo.setImageDrawable(context.getDrawable(R.drawable.ic_credit_card))
                   }
               }
           }


            if (selectPlan){
                ivSelectPlan.visibility=View.VISIBLE
                tvRemove.visibility=View.GONE
                expireDateName.visibility=View.GONE

                // Preselect the default card until the user picks one
                if(isFirstTime){
                    // Every default card bound during preselection overwrites the choice. If rows
                    // 0 and 2 both had isDefault 1, selectedPosition ends up as 2 once both rows
                    // are bound.
                    if(list[position].isDefault==1){
                        selectedPosition=position
                    }
                }


                // In this mode the default marker is hidden in both branches, so only the checkbox
                // image shows which row is selected.
                if (selectedPosition==position){
                    holder.ivSelectPlan.setImageResource(R.drawable.ic_checkbox_tick)
                    holder.ivSelectCard.visibility=View.GONE
                }else {
                    holder.ivSelectCard.visibility=View.GONE
                    holder.ivSelectPlan.setImageResource(R.drawable.ic_checkbox_untick_gray)
                }

            }else{
                ivSelectPlan.visibility=View.GONE
                tvRemove.visibility=View.VISIBLE
                expireDateName.visibility=View.VISIBLE

                // The marker appears only on the card whose isDefault is 1.
                if(list[position].isDefault==1){
                    holder.ivSelectCard.visibility = View.VISIBLE
                }else{
                    holder.ivSelectCard.visibility = View.GONE
                }
            }


            holder.llItem.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {

                    if (selectPlan){
                        // Tapping the already-selected row keeps it selected, so there is no way
                        // to deselect. Tapping another row stops preselection and moves the tick.
                        // notifyDataSetChanged rebinds every row, which clears the old tick.
                        if (selectedPosition!=position){
                            isFirstTime=false
                            selectedPosition=position
                        }
                        notifyDataSetChanged()
                    }
                    else {
                        // In management mode a row tap does not change any local state; the host
                        // decides whether to make this card the default.
                        onClickRemoveObject.onSetDefaultCard(position,list[position].isDefault)
                    }
                }

            })

            holder.tvRemove.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    onClickRemoveObject.onRemoveCard(position,list[position].isDefault)
                }

            })
        }
    }
}
