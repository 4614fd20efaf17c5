/*
 * Runs the pick-or-capture flow for ImageHandler in a window that ignores touches. onCreate reads
 * which sources and whether cropping are wanted; checkAction then opens the gallery, the camera or
 * a chooser once PermissionCheck grants access. onActivityResult routes each returned image:
 * gallery results carry the URI in the intent, while camera results use fileUri. With cropping on,
 * the image goes to CaptureImageProfile and comes back as JPEG bytes in BaseApplication.byteArray;
 * without cropping it is compressed and delivered directly. Success and failure go to the static
 * handler, which must be set before this activity starts.
 */
package org.qualario.commonlibrary.imagemediahandler

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import id.zelory.compressor.Compressor

import org.qualario.commonlibrary.BaseApplication
import org.qualario.commonlibrary.permission.PermissionCheck
import org.qualario.commonlibrary.permission.PermissionResultHandler

class ImageActivity : Activity() {


    companion object {
        /**
         * Kept in the companion so handleCameraResult can find where the camera was told to write,
         * since that result never reads the returned intent. It is also kept in the saved state,
         * for a camera that outlives this process.
         */
        var fileUri: Uri? = null
        /**
         * Set by ImageHandler.getImageFromMedia just before it starts this activity; being static,
         * each new request replaces it. The permission callbacks use handler!!, so they throw if
         * it is null.
         */
        internal var handler: ImageResultHandler? = null
        /**
         * Intent extra keys; work only starts when EXTRA_GALLERY is present, otherwise onCreate
         * finishes at once.
         */
        const val EXTRA_GALLERY = "permissions"
        const val EXTRA_CAMERA = "rationale"
        const val EXTRA_CROPPING = "options"
        const val X_ASPECT_RATIO = "x_aspect_ratio"
        const val Y_ASPECT_RATIO = "y_aspect_ratio"
    }

    /**
     * These three request codes tell onActivityResult whether the gallery, the camera or the crop
     * screen is answering.
     */
    val PICK_PHOTO = 1001
    val CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1002
    val CROP_IMAGE_REQUEST_CODE = 101
    val CAMERA_GALLARY_CODE = 102
    private var isFromGallery = false
    private var isFromCamera = false
    private var isCropping = false
    /**
     * Set just before the gallery or camera is launched and saved in onSaveInstanceState, so a
     * recreated activity waits for the result instead of launching again.
     */
    private var isPicking = false
    private var xAspectRatio = 1
    private var yAspectRatio = 1
    lateinit var context: Context


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        // No content view is set, and with this flag touches go to the windows behind this one.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        if (intent?.hasExtra(EXTRA_GALLERY) == true) {
            isFromGallery = intent.getBooleanExtra(EXTRA_GALLERY, true)
            isFromCamera = intent.getBooleanExtra(EXTRA_CAMERA, true)
            isCropping = intent.getBooleanExtra(EXTRA_CROPPING, true)
            xAspectRatio = intent.getIntExtra(X_ASPECT_RATIO, 1)
            yAspectRatio = intent.getIntExtra(Y_ASPECT_RATIO, 1)
            // Restored while the camera or gallery it opened ran (the process may have been
            // stopped, and the handler with it), the activity only waits for that result.
            if (savedInstanceState?.getBoolean("isPicking") == true) {
                isPicking = true
                fileUri = savedInstanceState.getParcelable("fileUri")
            } else checkAction() /*Init action like camera and gallery*/
        } else
            finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isPicking", isPicking)
        outState.putParcelable("fileUri", fileUri)
    }

    /**
     * If both sources are enabled, or neither is, the chooser is shown; if exactly one is, it
     * opens directly. For example, gallery false and camera true calls openCamera.
     */
    private fun checkAction() {
        if (isFromGallery && isFromCamera) {
            openSelectionDialog()
        } else if (isFromCamera) openCamera()
        else if (isFromGallery) openGallery()
        else openSelectionDialog()
    }


    private fun openSelectionDialog() {
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Select Action")
            val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
            builder.setItems(pictureDialogItems) { dialog, which ->
                when (which) {
                    0 -> {
                        openGallery()
                        dialog.dismiss()
                    }
                    1 -> {
                        openCamera()
                        dialog.dismiss()
                    }
                }
            }
            // Dismissing the chooser without picking an item finishes the activity without calling
            // the handler.
            builder.setOnCancelListener {
                finish()
            }
            builder.show()

        } catch (e: Exception) {
            Log.e("ImageHandler", "selectUploadType " + e.message)
            handler!!.onFailure(e.message ?: e.toString())

        }
    }

    /**
     * Open gallery method
     */
    private fun openGallery() {
        // The gallery asks only for storage permission; on denial the handler gets "Permission
        // Denied" before the base denial handling runs.
        PermissionCheck.check(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "", object : PermissionResultHandler() {
            override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                handler!!.onFailure("Permission Denied")
                super.onPermissionDenied(context, deniedPermissions)
            }

            override fun onGranted() {
                val choosePhotoIntent = Intent(Intent.ACTION_PICK)
                choosePhotoIntent.type = "image/*"
                choosePhotoIntent.putExtra("return-data", true)
                isPicking = true
                startActivityForResult(choosePhotoIntent, PICK_PHOTO)
            }
        })
    }

    /**
     * Open camera to capture image
     */
    private fun openCamera() {
        val permissionList = ArrayList<String>()
        permissionList.add(Manifest.permission.CAMERA)
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PermissionCheck.check(context, permissionList, "", null, object : PermissionResultHandler() {
            override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                handler!!.onFailure("Permission Denied")
                super.onPermissionDenied(context, deniedPermissions)
            }

            override fun onGranted() {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The output URI is created before launch, because the camera writes the photo
                // there and handleCameraResult reads it back from this field.
                fileUri = MediaUtility.getOutputMediaFileUri(context, MediaUtility.MEDIA_TYPE_IMAGE)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                isPicking = true
                startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        try {
            // The camera branch does not need data, because the photo is already at fileUri; the
            // gallery branch needs data.data as the picked URI.
            if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && null != data && null != data.data) {
                handleGalleryResult(data)
            } else if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
                handleCameraResult(data)
            } else if (requestCode == CROP_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {

                if (BaseApplication.byteArray != null)
                    // Decodes the bytes that CaptureImageProfile left in the shared field; if they
                    // are null, the activity finishes without a callback.
                    handler?.onSuccess(BitmapFactory.decodeByteArray(BaseApplication.byteArray, 0, BaseApplication.byteArray!!.size))
                finish()
            } else if (resultCode == RESULT_CANCELED) {
                finish()
            }
        } catch (e: Exception) {
            handler?.onFailure(e.message ?: e.toString())
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleGalleryResult(data: Intent) {
        try {
            val uri = data.data
            // When cropping, the URI is passed as a string under "imageBit", which
            // CaptureImageProfile parses back into a URI.
            if (isCropping) {
                val capture = Intent(this, CaptureImageProfile::class.java)
                capture.putExtra(X_ASPECT_RATIO, xAspectRatio)
                        .putExtra(Y_ASPECT_RATIO, yAspectRatio)
                        .putExtra("imageBit", uri!!.toString())
                startActivityForResult(capture, CROP_IMAGE_REQUEST_CODE)
            } else
                getImage(uri!!)
        } catch (e: Exception) {
            handler?.onFailure(e.message ?: e.toString())
            finish()
        }
    }

    private fun handleCameraResult(data: Intent?) {
        try {
            if (isCropping) {
                val capture = Intent(this, CaptureImageProfile::class.java)
                capture.putExtra(X_ASPECT_RATIO, xAspectRatio)
                        .putExtra(Y_ASPECT_RATIO, yAspectRatio)
                        .putExtra("imageBit", fileUri.toString())
                startActivityForResult(capture, CROP_IMAGE_REQUEST_CODE)
            } else
                getImage(fileUri!!)

        } catch (e: Exception) {
            handler?.onFailure(e.message ?: e.toString())
            finish()
        }
    }

    /**
     * get image through camera or gallery
     */
    private fun getImage(uri: Uri) {
        // Runs on the UI thread; anything it throws is caught by the calling handle method, which
        // reports it to the handler and finishes.
        val file = MediaUtility.from(context, uri)
        val bitmap = Compressor(context).compressToBitmap(file)
        handler?.onSuccess(bitmap)
        finish()

    }
}
