/*
 * Shows ride fare options from several providers in a RecyclerView, with the car type, seat count,
 * display price and a provider icon on each row. The adapter also carries the trip's pickup and
 * drop names and coordinates; tapping a row merges them with that row's fare into an Intent and
 * opens TripSummeryActivity with a custom transition.
 */
package com.app.bestride.adapter

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.bestride.R
import com.app.bestride.activity.TripSummeryActivity
import com.app.bestride.model.Fares
import com.google.android.gms.maps.model.LatLng

/**
 * Pickup and drop data are fixed for the adapter's lifetime and are copied into every detail
 * Intent.
 */
class RideCompareAdapter(val context: Context, val list : ArrayList<Fares>, val pickup : String, val pickupLocation: LatLng, val drop: String, val dropLocation: LatLng): RecyclerView.Adapter<RideCompareAdapter.ViewHolder> () {

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_ride_compare, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(position, holder)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val tvRideType = itemView.findViewById<TextView>(R.id.tvRideType)
        private val tvSeats = itemView.findViewById<TextView>(R.id.tvSeats)
        private val tvPrice = itemView.findViewById<TextView>(R.id.tvPrice)
        private val ivRideIcon = itemView.findViewById<ImageView>(R.id.ivRideIcon)

        fun bindData(position: Int, holder: ViewHolder) {

            val fareModel = list[position]

            holder.tvRideType.text = fareModel.carType

            holder.tvSeats.text = fareModel.passanger

            holder.tvPrice.text = fareModel.showPrice

            // Providers are matched by exact name; any other value sets no image, so the view
            // keeps its current drawable.
            if(fareModel.provider == "Ola") {

                holder.ivRideIcon.setImageResource(R.drawable.ic_ola)
            } else if(fareModel.provider == "Uber") {

                holder.ivRideIcon.setImageResource(R.drawable.ic_uber)
            } else if(fareModel.provider == "Didi") {

                holder.ivRideIcon.setImageResource(R.drawable.ic_didi_icon)
            } else if(fareModel.provider == "GoCatch") {

                holder.ivRideIcon.setImageResource(R.drawable.ic_go)
            }



            // The listener is set on the whole row and reads list[position] when clicked, using
            // the position from this bind.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    callDetail(list[position])
                }
            })

        }
    }

    /**
     * Packs the chosen fare together with both trip endpoints into Intent extras, splitting each
     * LatLng into separate latitude and longitude Double extras.
     */
    private fun callDetail(fareModel: Fares) {

        val intent = Intent(context, TripSummeryActivity::class.java)
        intent.putExtra("provider", fareModel.provider)
        intent.putExtra("carType", fareModel.carType)
        intent.putExtra("category", fareModel.category)
        intent.putExtra("passenger", fareModel.passanger)
        intent.putExtra("pickup", pickup)
        intent.putExtra("pickupLat", pickupLocation.latitude)
        intent.putExtra("pickupLong", pickupLocation.longitude)
        intent.putExtra("drop", drop)
        intent.putExtra("dropLat", dropLocation.latitude)
        intent.putExtra("dropLong", dropLocation.longitude)
        intent.putExtra("fare", fareModel.showPrice)
        // slide_in animates the incoming activity and slide_up the outgoing one.
        val option = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in, R.anim.slide_up).toBundle()
        context.startActivity(intent, option)

    }
}
