/*
 * Sets up the app-wide application object and one lazily created Volley request queue, which
 * callers reach through appInstance.
 */
package com.app.bestride

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import org.qualario.commonlibrary.BaseApplication
import org.qualario.commonlibrary.utils.PrintLog

class ApplicationLoader : BaseApplication() {

    val TAG = ApplicationLoader::class.java.simpleName
    companion object {
        lateinit var appInstance: ApplicationLoader
        private val REQUEST_TIMEOUT = 50000
        private val MAX_RETRIES = 2
        private val BACK_OF_MULTIPLIER = 2f
    }


    override fun onCreate() {
        super.onCreate()
        // Assigned before any activity runs, so later reads of appInstance find it set; since it
        // is lateinit, reading it before this line throws.
        appInstance = this
        PrintLog.log("ApplicationLoader")
    }


    private var mRequestQueue: RequestQueue? = null

    fun <T> addToRequestQueue(tag: String, req: Request<T>) {
        req.tag = tag
        getRequestQueue()!!.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    fun <T> setRequestTimeout(req: Request<T>) {
        // With these values Volley first waits 50000 ms, then multiplies the timeout by (1 + 2) on
        // each retry: 150000 ms, then 450000 ms.
        req.retryPolicy = DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_RETRIES, BACK_OF_MULTIPLIER)
    }


}
