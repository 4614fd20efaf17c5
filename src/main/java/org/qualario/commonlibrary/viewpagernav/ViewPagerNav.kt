/*
 * Connects a list of title/fragment pairs to a ViewPager and an optional TabLayout, and later
 * fetches the fragment the pager's adapter has attached at a position. The shared instance keeps
 * no state; setViewPager must run first so the adapter has added fragments to look up.
 */
package org.qualario.commonlibrary.viewpagernav

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList

class ViewPagerNav {
    companion object {
        private var instance: ViewPagerNav? = null
        fun getInstance(): ViewPagerNav? {
            if (instance == null) {
                instance = ViewPagerNav()
            }
            return instance
        }
    }

    fun setViewPager(
        context: Context,
        fragmentManager: FragmentManager,
        arrayList: ArrayList<ViewPagerModel>,
        viewPager: ViewPager,
        tabLayout: TabLayout?,
        pageLimit: Int?,
    ) {
        val viewPagerAdapter = ViewPagerAdapter(context, fragmentManager, arrayList)
        // A null limit leaves the pager's default offscreen limit in place.
        if (pageLimit!=null) viewPager.setOffscreenPageLimit(pageLimit)
        viewPager.setAdapter(viewPagerAdapter)
        // Runs after setAdapter so the tabs take their titles from the adapter's getPageTitle.
        tabLayout?.setupWithViewPager(viewPager)
    }

    fun getFragmentViewPager(viewPagerId: Int, fragmentManager: FragmentManager, index: Int): Fragment {
        // FragmentPagerAdapter tags its fragments as "android:switcher:<viewId>:<position>"
        return fragmentManager.findFragmentByTag("android:switcher:$viewPagerId:$index")!!
    }
}
