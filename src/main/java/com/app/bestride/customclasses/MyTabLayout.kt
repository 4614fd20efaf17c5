/*
 * Only renames and restyles the tabs already present; it adds or removes none.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.app.bestride.R
import com.google.android.material.tabs.TabLayout

class MyTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {

    /**
     * Gives the tabs made by setupWithViewPager the titles in order, in the app font. Call it after
     * setupWithViewPager: a later adapter change rebuilds the tabs with the adapter's titles.
     */
    fun setTitlesAtTabs(titles: ArrayList<String>) {
        val font = ResourcesCompat.getFont(context, R.font.hergon_grotesk_semibold)
        // Extra titles or extra tabs are left over: three tabs with two titles keep the third
        // tab's own text.
        for (i in 0 until minOf(tabCount, titles.size)) {
            val tab = getTabAt(i) ?: continue
            tab.text = titles[i]
            // The font goes on each TextView directly inside the tab's view.
            for (j in 0 until tab.view.childCount) {
                (tab.view.getChildAt(j) as? TextView)?.typeface = font
            }
        }
    }
}
