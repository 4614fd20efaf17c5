package org.qualario.commonlibrary.utils

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import org.qualario.commonlibrary.BaseApplication

class Utility {

    companion object {
        private val utility = Utility()

        fun getInstance(): Utility {
            return utility
        }
    }

    /**
     * JPEG bytes of the bitmap, for an image/jpeg upload part.
     */
    fun getFileDataFromDrawable(bitmap: Bitmap): ByteArray {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        return bos.toByteArray()
    }

    /**
     * Logs the key hash (Base64 of the SHA-1 of each signing certificate) that Facebook's app
     * settings ask for.
     */
    @Suppress("DEPRECATION")
    fun getHashKey() {
        val app = BaseApplication.getInstance()
        try {
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures ?: emptyArray()) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.e("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP))
            }
        } catch (e: Exception) {
            Log.e("KeyHash", "" + e.message)
        }
    }
}
