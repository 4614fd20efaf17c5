/*
 * Displays an HTML string from fragment arguments in a WebView. newInstance stores the string
 * under "content". After the view exists, onActivityCreated copies it into content and loads it,
 * so the string must be supplied before the fragment is shown.
 */
package com.app.bestride.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.app.bestride.R

class LegalPolicyFragment : Fragment() {

    @SuppressLint("StaticFieldLeak")
    private lateinit var mContext: Context
    private var content: String = ""

    private fun getExtra() {
        val bundle = arguments
        if (bundle != null) {
            // A missing key gives null, which toString turns into the literal text "null", and
            // that text would then be displayed.
            content = bundle.getString("content").toString()
        }
    }

    companion object {
        fun newInstance(content: String): LegalPolicyFragment {
            val fragment = LegalPolicyFragment()
            val bundle = Bundle()
            bundle.putString("content", content)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_legal_policy, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getExtra()
        // The string is rendered as text/html decoded as UTF-8 rather than fetched from a URL, so
        // any markup in it is interpreted.
        requireView().findViewById<WebView>(R.id.webViewLegalPolicy).loadDataWithBaseURL("", content, "text/html", "UTF-8", "")
    }
}
