/*
 * Builds a toolbar from XML by inflating a layout with a back icon, title and subtitle into this
 * ConstraintLayout, then setting them up from the CustomToolbar styleable attributes. Both
 * constructors share one setup path, and the bound views stay public so callers can change them
 * later.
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

class CustomToolbar : ConstraintLayout {

    lateinit var ivBack: ImageView
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inIt(context, attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    ) {
        inIt(context, attrs, defStyle)
    }

    private fun inIt(context: Context, attributeSet: AttributeSet, defStyle: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_toolbar, this, true)
        ivBack = view.findViewById(R.id.ivBack)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvSubTitle = view.findViewById(R.id.tvSubTitle)
        val attr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomToolbar, 0, 0)
        val title = attr.getString(R.styleable.CustomToolbar_tbTitle)
        val subTitle = attr.getString(R.styleable.CustomToolbar_tbSubTitle)
        // A missing icon attribute yields -1, which the check below uses to keep whatever image
        // the layout already sets.
        val drawable = attr.getResourceId(R.styleable.CustomToolbar_tbBackIcon, -1)
        val isVisible = attr.getBoolean(R.styleable.CustomToolbar_tbBackVisible, true)
        tvTitle.text = title
        tvSubTitle.text = subTitle
        if (drawable != -1) ivBack.setImageResource(drawable)
        // The back icon defaults to visible, and INVISIBLE hides it while keeping its space in the
        // layout.
        if (isVisible) {
            ivBack.visibility = View.VISIBLE
        } else {
            ivBack.visibility = View.INVISIBLE
        }
        attr.recycle()
    }

}
