/*
 * Builds a guide row from XML: each constructor inflates a layout into this ConstraintLayout,
 * binds its count text, guide text, icon and divider, then fills them from the CustomGuideItem
 * styleable attributes. Both constructors need an AttributeSet, so the row is set up during XML
 * inflation, and the public fields and setGuideTest let callers change it later.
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

class CustomGuideItem : ConstraintLayout {

    lateinit var tvGuideCount: TextView
    lateinit var tvGuideText: TextView
    lateinit var ivGuide: ImageView
    lateinit var viewDevider: View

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

    /**
     * This must run before any field is read, because the lateinit views are bound only here. With
     * attachToRoot true the inflated children join this view, so the returned view is this one and
     * the lookups search those children.
     */
    private fun inIt(context: Context, attributeSet: AttributeSet, defStyle: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_guide_item, this, true)
        tvGuideCount = view.findViewById(R.id.tvGuideCount)
        tvGuideText = view.findViewById(R.id.tvGuideText)
        ivGuide = view.findViewById(R.id.ivGuide)
        viewDevider = view.findViewById(R.id.viewDevider)
        val attr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomGuideItem, 0, 0)
        val guideCount = attr.getString(R.styleable.CustomGuideItem_countText)
        val guideText = attr.getString(R.styleable.CustomGuideItem_guideText)
        val drawable = attr.getResourceId(R.styleable.CustomGuideItem_srcIcon, -1)
        // An absent attribute keeps the divider shown, and GONE also frees the divider's layout
        // space.
        val isVisible = attr.getBoolean(R.styleable.CustomGuideItem_isDividerVisible, true)
        tvGuideCount.text = guideCount
        tvGuideText.text = guideText
        ivGuide.setImageResource(drawable)
        if (isVisible) {
            viewDevider.visibility = View.VISIBLE
        } else {
            viewDevider.visibility = View.GONE
        }
        attr.recycle()
    }

    fun setGuideTest(test: String) {
        tvGuideText.text = test
    }

}
