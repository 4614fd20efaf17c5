package org.qualario.commonlibrary

import android.app.Application

/**
 * Application base of the library: the context-free helpers (SharedPreferance, ConnectivityHelper,
 * Utility) take their Context from getInstance(), which works once onCreate has run.
 */
open class BaseApplication : Application() {

    companion object {
        private lateinit var instance: BaseApplication

        /**
         * Hand-over slot for the cropped JPEG: CaptureImageProfile writes it and ImageActivity
         * reads it, since the result intent carries no image.
         */
        var byteArray: ByteArray? = null

        fun getInstance(): BaseApplication {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
