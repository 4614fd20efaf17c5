/*
 * Inflates its row layout into itself and keeps the icon, title and detail views as public fields
 * for callers to fill. The starting title and icon come from XML, and setDetails switches the
 * detail line on or off.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.app.bestride.R

/**
 * An address row (Home, Work, current location): icon, title and the address on a detail line.
 * Title and icon start from the `destTitle` / `destIcon` attributes.
 */
class CustomDestination : ConstraintLayout {

    lateinit var img: ImageView
    lateinit var tv: TextView
    lateinit var tvDetail: TextView

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inIt(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    ) {
        inIt(context, attrs)
    }

    private fun inIt(context: Context, attributeSet: AttributeSet) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_destination, this, true)
        img = view.findViewById(R.id.img)
        tv = view.findViewById(R.id.tv)
        tvDetail = view.findViewById(R.id.tvDetail)
        val attr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomDestination, 0, 0)
        tv.text = attr.getString(R.styleable.CustomDestination_destTitle)
        // 0 means the attribute is absent, and the icon from the row layout then stays.
        val icon = attr.getResourceId(R.styleable.CustomDestination_destIcon, 0)
        if (icon != 0) img.setImageResource(icon)
        attr.recycle()
    }

    /** Shows the detail line when the row holds an address, hides it for an "add …" row. */
    fun setDetails(show: Boolean) {
        // GONE rather than INVISIBLE, so a hidden detail line takes no space and the row shrinks
        // to the title.
        tvDetail.visibility = if (show) View.VISIBLE else View.GONE
    }

}
