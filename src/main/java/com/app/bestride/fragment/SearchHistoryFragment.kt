/*
 * Shows a list of search history items passed in through arguments, with a no-data message when
 * the list is empty. newInstance stores the list under "SearchHistory". onActivityCreated, which
 * runs after onCreateView, reads it back with getExtra and then binds it in setAdapter. The list
 * is fixed for the fragment's life, since nothing else assigns it.
 */
package com.app.bestride.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.R
import com.app.bestride.adapter.HistoryAdapter
import com.app.bestride.model.SearchHistory

@Suppress("SameParameterValue")
class SearchHistoryFragment : Fragment() {

    @SuppressLint("StaticFieldLeak")
    private lateinit var mContext: Context
    private var list: ArrayList<SearchHistory> = ArrayList()

    private fun getExtra() {
        val bundle = arguments
        if (bundle != null) {
            // When arguments exist, the key must hold a list, because a null result fails the cast
            // to a non-null type.
            list = bundle.getSerializable("SearchHistory") as ArrayList<SearchHistory>
        }
    }

    companion object {
        fun newInstance(listSearchHistory: ArrayList<SearchHistory>): SearchHistoryFragment {
            val fragment = SearchHistoryFragment()
            val bundle = Bundle()
            bundle.putSerializable("SearchHistory", listSearchHistory)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = context!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getExtra()
        setAdapter()
    }

    private fun setAdapter(){
        // Non-empty data hides the placeholder and gets a vertical layout. An empty list only
        // shows the placeholder and sets no layout manager or adapter.
        if (list.isNotEmpty()){
            requireView().findViewById<TextView>(R.id.tvNoDataAvailable).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
            val adapter = HistoryAdapter(mContext, list)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        } else {
            requireView().findViewById<TextView>(R.id.tvNoDataAvailable).visibility = View.VISIBLE
        }
    }
}
