/*
 * Serves ViewPager pages from one list of ViewPagerModel entries: each position reads the entry at
 * that index for both its tab title and its fragment, so page and tab order follow the list order.
 */
package org.qualario.commonlibrary.viewpagernav

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import java.util.ArrayList

class ViewPagerAdapter : FragmentPagerAdapter {
    var mContext: Context?
    private var arrayList: ArrayList<ViewPagerModel>?

    constructor(
        mContext: Context,
        fragmentManager: FragmentManager,
        arrayList: ArrayList<ViewPagerModel>
    ) : super(fragmentManager) {
        this.mContext = mContext
        this.arrayList = arrayList
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val viewPagerModel: ViewPagerModel? = this.arrayList?.get(position)
        return viewPagerModel?.title
    }

    override fun getItem(position: Int): Fragment {
        val viewPagerModel: ViewPagerModel? = this.arrayList?.get(position)
        return viewPagerModel!!.fragment
    }

    override fun getCount(): Int {
        // The page count is the list size, so an empty list gives a pager with no pages.
        return this.arrayList!!.size
    }
}
