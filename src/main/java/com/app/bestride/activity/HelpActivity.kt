/*
 * Builds a non-swipeable help screen with three tabs (FAQs, terms of use and privacy policy) from
 * data returned by ServiceUtility.getData under CommonMethods keys. No network request is made
 * here. Each tab pairs a title with a fragment in ViewPagerModel order, and the same titles are
 * then set on the TabLayout in that order, so the two lists must stay aligned.
 */
package com.app.bestride.activity

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.api.RequestCode
import com.app.bestride.fragment.FaqFragment
import com.app.bestride.fragment.LegalPolicyFragment
import com.app.bestride.model.Faq
import com.app.bestride.model.TermsAndPolicy
import com.app.bestride.utils.ServiceUtility

import kotlinx.android.synthetic.main.activity_help.*

import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.viewpagernav.ViewPagerAdapter
import org.qualario.commonlibrary.viewpagernav.ViewPagerModel

class HelpActivity : ParentActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setFragments()
    }

    private fun setFragments() {
        val viewPagerModels = ArrayList<ViewPagerModel>()

        /* For FAQs fragment */
        val faqs = ArrayList<Faq>()

        // The result is cast straight to an array, so getData must return an Array<Faq> for this
        // key or the cast fails at runtime.
        val localFaqs = ServiceUtility.getData(CommonMethods.FAQ, RequestCode.GET_FAQ) as Array<Faq>

        faqs.addAll(localFaqs.toList())

        /* For terms and policy fragments */
        val termsAndPolicy = ArrayList<TermsAndPolicy>()
        // The same cast rule holds here, for an Array<TermsAndPolicy> under the terms-and-policy
        // key.
        val localTermsAndPolicy = ServiceUtility.getData(CommonMethods.TERMS_POLICY, RequestCode.TERMS_AND_POLICY) as Array<TermsAndPolicy>
        termsAndPolicy.addAll(localTermsAndPolicy.toList())

        /* Setting Up Fragments */
        var heading = resources.getString(R.string.str_faqs)
        var fragment: Fragment = FaqFragment.newInstance(faqs)
        viewPagerModels.add(ViewPagerModel(heading, fragment))

        heading = resources.getString(R.string.str_terms_of_use)
        // Index 1 feeds terms of use and index 0 feeds the privacy policy, so the stored list
        // needs at least two entries in that order.
        fragment = LegalPolicyFragment.newInstance(termsAndPolicy[1].content)
        viewPagerModels.add(ViewPagerModel(heading, fragment))

        heading = resources.getString(R.string.str_privacy_policy)
        fragment = LegalPolicyFragment.newInstance(termsAndPolicy[0].content)
        viewPagerModels.add(ViewPagerModel(heading, fragment))

        val adapter = ViewPagerAdapter(this, supportFragmentManager, viewPagerModels)
        nonSwipeableViewPager.adapter = adapter
        // With three pages, a limit of 2 keeps every tab's fragment alive whichever tab is shown.
        nonSwipeableViewPager.offscreenPageLimit = 2
        tabLayout.setupWithViewPager(nonSwipeableViewPager)
        val titles = ArrayList<String>().apply {
            add(resources.getString(R.string.str_faqs))
            add(resources.getString(R.string.str_terms_of_use))
            add(resources.getString(R.string.str_privacy_policy))
        }

        // The titles are listed in the same order as viewPagerModels above, so reordering one list
        // means reordering the other.
        tabLayout.setTitlesAtTabs(titles)
    }

    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }
}
