/*
 * Shows the sign-in and sign-up fragments as two tabs over a pager and opens the tab chosen by the
 * "auth_fragment" extra. The toolbar subtitle changes whenever the user picks a tab. getExtra must
 * run before setFragments, because setFragments reads authFragment in its last step.
 */
package com.app.bestride.activity

import android.os.Bundle

import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.fragment.SignInFragment
import com.app.bestride.fragment.SignUpFragment
import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_authentication.*

import org.qualario.commonlibrary.viewpagernav.ViewPagerAdapter
import org.qualario.commonlibrary.viewpagernav.ViewPagerModel

class AuthenticationActivity : ParentActivity() {

    private lateinit var viewPagerModels: ArrayList<ViewPagerModel>
    /**
     * Pager index to open first: 0 is sign-in and 1 is sign-up. It is 1 when the extra is absent.
     */
    var authFragment: Int = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        getExtra()
        setFragments()
    }

    private fun getExtra() {
        authFragment = intent.getIntExtra("auth_fragment", 1)
    }

    private fun setFragments() {
        viewPagerModels = ArrayList()
        viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_sign_in), SignInFragment()))
        viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_new_user), SignUpFragment()))
        val viewPagerAdapter = ViewPagerAdapter(this, supportFragmentManager, viewPagerModels)
        nonSwipeableViewPager.adapter = viewPagerAdapter
        nonSwipeableViewPager.offscreenPageLimit = 1
        tabLayout.setupWithViewPager(nonSwipeableViewPager)
        var tabName = ArrayList<String>()
        tabName.add(resources.getString(R.string.str_sign_in))
        tabName.add(resources.getString(R.string.str_new_user))
        // Titles are added in the same order as the pager models, so index 0 labels sign-in and
        // index 1 labels new user.
        tabLayout.setTitlesAtTabs(tabName)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Only positions 0 and 1 exist, and any other position leaves the subtitle as it
                // is.
                when(tab!!.position)
                {
                    0->{
                        toolBar.tvSubTitle.text=resources.getString(R.string.str_sign_in_continue)
                    }
                    1->{
                        toolBar.tvSubTitle.text=resources.getString(R.string.str_sign_up_continue)
                    }
                }

            }
        })
        // Set after the listener is added, so moving to page 1 fires onTabSelected and shows the
        // sign-up subtitle. Staying on page 0 fires no selection change.
        nonSwipeableViewPager.currentItem = authFragment
    }
}
