/*
 * Shows a list of Faq items handed in through fragment arguments. newInstance stores the list in a
 * Bundle under "data". Once the host activity is created, getExtra reads the list back into list,
 * and setAdapter binds it to a vertical RecyclerView. The arguments must be set before the
 * fragment is shown, and the view must exist before setAdapter runs, which onActivityCreated
 * guarantees.
 */
package com.app.bestride.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.R
import com.app.bestride.adapter.FaqAdapter
import com.app.bestride.model.Faq

class FaqFragment : Fragment() {

    @SuppressLint("StaticFieldLeak")
    private lateinit var mContext: Context
    private var list: ArrayList<Faq> = ArrayList()

    /**
     * When arguments exist, the "data" key must hold a list, because a null result fails the cast
     * to a non-null type. Without arguments, list stays empty.
     */
    private fun getExtra() {
        val bundle = arguments
        if (bundle != null) {
            list = bundle.getSerializable("data") as ArrayList<Faq>
        }
    }

    companion object {
        fun newInstance(listFaq: ArrayList<Faq>): FaqFragment {
            val fragment = FaqFragment()
            val bundle = Bundle()
            bundle.putSerializable("data", listFaq)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate is only called on an attached fragment, so context is non-null here.
        mContext = context!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getExtra()
        setAdapter()
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerFaq).layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerFaq).adapter = FaqAdapter(mContext, list, requireView().findViewById(R.id.recyclerFaq))
    }
}
