/*
 * Receives the picked bitmap, or a failure message, from ImageActivity.
 */
package org.qualario.commonlibrary.imagemediahandler

import android.graphics.Bitmap

abstract class ImageResultHandler  {

    abstract fun onSuccess(bitmap: Bitmap)
    abstract fun onFailure(message: String)

}
