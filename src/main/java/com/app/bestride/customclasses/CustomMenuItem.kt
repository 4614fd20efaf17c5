/*
 * Builds a menu row from XML by inflating a layout into this ConstraintLayout, binding its
 * container, icon and title, and filling the title and icon from the CustomMenuItem styleable
 * attributes. Both constructors require an AttributeSet and go through the same setup.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.app.bestride.R

class CustomMenuItem : ConstraintLayout {

    lateinit var menuItemConstraint: ConstraintLayout
    lateinit var ivMenu: ImageView
    lateinit var tvMenuTitle: TextView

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
     * This binds the lateinit fields, which stay unset until it runs, and then reads the
     * attributes. The TypedArray is recycled last, after every read, because it cannot be used
     * once it is returned.
     */
    private fun inIt(context: Context, attributeSet: AttributeSet, defStyle: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_menu_item, this, true)
        menuItemConstraint = view.findViewById(R.id.menuItemConstraint)
        ivMenu = view.findViewById(R.id.ivMenu)
        tvMenuTitle = view.findViewById(R.id.tvMenuTitle)
        val attr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomMenuItem, 0, 0)
        val menuText = attr.getString(R.styleable.CustomMenuItem_menuTitle)
        val menuDrawable = attr.getResourceId(R.styleable.CustomMenuItem_menuIcon, -1)
        tvMenuTitle.text = menuText
        ivMenu.setImageResource(menuDrawable)
        attr.recycle()
    }

}
