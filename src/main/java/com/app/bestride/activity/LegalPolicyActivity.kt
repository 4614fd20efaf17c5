/*
 * Shows the terms and the privacy policy as two tabs of a pager that cannot be swiped, opening on
 * whichever tab the caller asked for through the "isFromTandC" extra. onCreate reads that extra
 * before calling setFragments. setFragments loads the cached TermsAndPolicy array, builds one
 * LegalPolicyFragment per tab, binds the adapter and tab layout, and only then selects the
 * starting page. Back taps and the system back press both close the screen through ActivityNav.
 */
package com.app.bestride.activity

import android.os.Bundle
import android.view.View

import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.RequestCode
import com.app.bestride.customclasses.MyTabLayout
import com.app.bestride.customclasses.NonSwipeableViewPager
import com.app.bestride.fragment.LegalPolicyFragment
import com.app.bestride.model.TermsAndPolicy
import com.app.bestride.utils.ServiceUtility

import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.viewpagernav.ViewPagerAdapter
import org.qualario.commonlibrary.viewpagernav.ViewPagerModel

class LegalPolicyActivity : ParentActivity(),View.OnClickListener {
    /**
     * Defaults to 1, so the terms tab opens unless the caller passes 0.
     */
    private var isFromTandC = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_policy)
        isFromTandC = intent.getIntExtra("isFromTandC", 1)

        setFragments()
    }




    private fun setFragments() {
        val viewPagerModels: ArrayList<ViewPagerModel> = ArrayList()
        val termList =  ArrayList<TermsAndPolicy>()
        // The cached array must hold at least two entries, because indexes 0 and 1 are read below
        // and a shorter list throws.
        termList.addAll(
            (ServiceUtility.getData(CommonMethods.TERMS_POLICY, RequestCode.TERMS_AND_POLICY) as Array<TermsAndPolicy>).toList())
        // The terms entry is the second item, the privacy policy the first
        viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_terms_condition),
            LegalPolicyFragment.newInstance( termList[1].content)
        ))




        viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_privacy_policy),
            LegalPolicyFragment.newInstance( termList[0].content)
        ))



        val adapter = ViewPagerAdapter(this, supportFragmentManager, viewPagerModels)
        findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).adapter = adapter
        findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).offscreenPageLimit = 1
        findViewById<MyTabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.nonSwipeableViewPager))
        // Titles are listed in the same order as the pages added above: index 0 is terms and index
        // 1 is privacy, so both lists must change together.
        val tabList: ArrayList<String> = ArrayList()
        tabList.add(resources.getString(R.string.str_terms_condition))
        tabList.add(resources.getString(R.string.str_privacy_policy))
        findViewById<MyTabLayout>(R.id.tabLayout).setTitlesAtTabs(tabList)


        // For example, 1 selects page 0 (terms) and 0 selects page 1 (privacy); any other value
        // leaves the pager on its default item.
        with(isFromTandC) {
            when (this) {
                1 -> {
                    findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).currentItem = 0
                }
                0 -> {
                    findViewById<NonSwipeableViewPager>(R.id.nonSwipeableViewPager).currentItem = 1
                }
            }
        }
    }



    override fun onClick(v: View?) {
        // Both the custom layout and the back icon close the screen; v!! throws if the click
        // arrives with a null view.
        when (v!!.id) {
            R.id.llCustom ->{
                onBackPressed()
            }
            R.id.ivBack ->{
                onBackPressed()
            }
        }

    }



    override fun onBackPressed() {

        // Default back handling is replaced without calling super, so closing the screen depends
        // on ActivityNav.killActivity.
        ActivityNav.instance!!.killActivity(this)
    }


}
