/*
 * Inflates its own layout into itself when constructed, keeps the click row and the label as
 * fields, and sets the label from the XML attribute. Both constructors take a non-null
 * AttributeSet, so it cannot be created without one.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.app.bestride.R

/**
 * The app's button: `llCustom` is the click target (its layout sends clicks to the activity's
 * `onClick`, which switches on R.id.llCustom, unless a caller sets its own listener) and `tvLable`
 * the label, taken from the `btnText` attribute.
 */
class CustomButton : ConstraintLayout {

    lateinit var llCustom: LinearLayout
    lateinit var tvLable: TextView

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
        // The layout is attached to this view, so `view` is this layout and the lookups below
        // search the inflated children.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_button, this, true)
        llCustom = view.findViewById(R.id.llCustom)
        tvLable = view.findViewById(R.id.tvLable)
        val attr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomButton, 0, 0)
        // An unset `btnText` gives null, which leaves the label empty.
        tvLable.text = attr.getString(R.styleable.CustomButton_btnText)
        attr.recycle()
    }

}
