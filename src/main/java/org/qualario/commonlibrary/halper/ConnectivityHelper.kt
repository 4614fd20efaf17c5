package org.qualario.commonlibrary.halper

import android.content.Context
import android.net.ConnectivityManager

import org.qualario.commonlibrary.BaseApplication

object ConnectivityHelper {

    @Suppress("DEPRECATION")
    fun isConnectingToInternet(): Boolean {
        val manager = BaseApplication.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
