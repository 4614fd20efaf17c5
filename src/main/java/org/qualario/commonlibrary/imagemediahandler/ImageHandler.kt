package org.qualario.commonlibrary.imagemediahandler

import android.app.Activity
import android.content.Intent

/**
 * Public entry point that starts ImageActivity and routes its result to an ImageResultHandler.
 */
class ImageHandler {

    companion object {

        /**
         * @param context
         * @param isFromGallery:=> True if(gallery option is enabled)
         * @param isFromCamera=> True if (camera option is enabled)
         * @param isCropping => True if image needs to crop
         * @param handler  => to get result of success or failure
         */
        fun getImageFromMedia(context: Activity, isFromGallery: Boolean, isFromCamera: Boolean, isCropping: Boolean, handler: ImageResultHandler) {
            // The handler is held in a single static slot, so a second call before the first
            // completes replaces it and only the latest handler is notified.
            ImageActivity.handler = handler
            // This overload always asks for a 1:1 crop ratio.
            val intent = Intent(context, ImageActivity::class.java)
                    .putExtra(ImageActivity.EXTRA_GALLERY, isFromGallery)
                    .putExtra(ImageActivity.EXTRA_CAMERA, isFromCamera)
                    .putExtra(ImageActivity.EXTRA_CROPPING, isCropping)
                /*Default Aspect Ratio 1:1*/
                    .putExtra(ImageActivity.X_ASPECT_RATIO, 1)
                    .putExtra(ImageActivity.Y_ASPECT_RATIO, 1)
            // Returns immediately. The caller gets the result later through the handler, not
            // through its own onActivityResult.
            context.startActivity(intent)
        }

        /**
         * @param isFromGallery:=> True if(gallery option is enabled)
         * @param isFromCamera=> True if (camera option is enabled)
         * @param isCropping => True if image needs to crop
         * @param xAspectRation,yAspectRation=>(aspect ratio in image while cropping),
         * @param handler  => to get result of success or failure
         */
        fun getImageFromMedia(context: Activity, isFromGallery: Boolean, isFromCamera: Boolean, isCropping: Boolean, xAspectRation: Int, yAspectRation: Int, handler: ImageResultHandler) {
            ImageActivity.handler = handler
            val intent = Intent(context, ImageActivity::class.java)
                    .putExtra(ImageActivity.EXTRA_GALLERY, isFromGallery)
                    .putExtra(ImageActivity.EXTRA_CAMERA, isFromCamera)
                    .putExtra(ImageActivity.EXTRA_CROPPING, isCropping)
                    .putExtra(ImageActivity.X_ASPECT_RATIO, xAspectRation)
                    .putExtra(ImageActivity.Y_ASPECT_RATIO, yAspectRation)
            context.startActivity(intent)

        }
    }
}
