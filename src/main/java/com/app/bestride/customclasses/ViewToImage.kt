/*
 * Renders a marker layout off screen: it inflates without a parent, sets the text, measures, lays
 * out and draws into a new bitmap.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.app.bestride.R

object ViewToImage {

    /** Draws the marker label (text over a short stem pointing at the spot) into a bitmap. */
    fun createCustomMarker(context: Context, text: String): Bitmap {
        val marker = LayoutInflater.from(context).inflate(R.layout.custom_marker, null)
        marker.findViewById<TextView>(R.id.tvMarker).text = text
        // UNSPECIFIED lets the marker take its wrapped size in both directions.
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        marker.measure(spec, spec)
        marker.layout(0, 0, marker.measuredWidth, marker.measuredHeight)
        val bitmap = Bitmap.createBitmap(
            maxOf(1, marker.measuredWidth), maxOf(1, marker.measuredHeight), Bitmap.Config.ARGB_8888
        )
        marker.draw(Canvas(bitmap))
        return bitmap
    }
}
