/*
 * Holds one pager page: a tab title paired with the fragment shown for it.
 */
package org.qualario.commonlibrary.viewpagernav

import androidx.fragment.app.Fragment

data class ViewPagerModel(
    var title: String,
    var fragment: Fragment
)
