/*
 * Shows an image named by a URI string in a crop view, lets the user rotate it and crop it at the
 * requested aspect ratio, and returns the crop to the activity that started it. onCreate reads the
 * extras and loads a compressed bitmap through MediaUtility and Compressor, then wires three
 * buttons. The tick button encodes the crop on a background thread and leaves the bytes in
 * BaseApplication.byteArray, not in the result intent, before finishing with RESULT_OK; back
 * finishes with RESULT_CANCELED.
 */
package org.qualario.commonlibrary.imagemediahandler

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.theartofdev.edmodo.cropper.CropImageView

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream

import org.qualario.commonlibrary.BaseApplication
import org.qualario.commonlibrary.R
import org.qualario.commonlibrary.customviews.CustomDialog

class CaptureImageProfile : AppCompatActivity() {


    /**
     * Every tap on the rotate button turns the crop view by this many degrees.
     */
    private var degree = 90
    private var xAspectRatio = 1
    private var yAspectRatio = 1
    /**
     * Assigned only by compress; if compress fails it stays unset, and reading it would throw.
     */
    internal lateinit var bitmap: Bitmap
    private lateinit var uri: String

    companion object {
        const val X_ASPECT_RATIO = "x_aspect_ratio"
        const val Y_ASPECT_RATIO = "y_aspect_ratio"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_image_profile)

        val imgRotate = findViewById<ImageView>(R.id.ivRotate)
        val imgBack = findViewById<ImageView>(R.id.ivBack)
        val imgTick = findViewById<ImageView>(R.id.ivCrop)

        val crop = findViewById<CropImageView>(R.id.img_capture)

        // getExtras must run before compress because compress parses uri, and both must run before
        // setImageBitmap reads bitmap. An image that can't be read closes the screen, cancelled.
        getExtras()
        compress()
        // compress calls finish on failure, so this check keeps the unassigned bitmap from being
        // read.
        if (isFinishing) return
        crop.setImageBitmap(bitmap)
        // For extras 4 and 3 the crop frame is locked to 4:3; without the extras it stays 1:1.
        crop.setAspectRatio(xAspectRatio, yAspectRatio)

        imgTick.setOnClickListener {
            try {
                val croppedImg = crop.croppedImage

                uploadProfile(croppedImg)

            } catch (e: Exception) {
                e.message
            }
        }
        imgRotate.setOnClickListener {
            crop.rotateImage(degree)
        }

        imgBack.setOnClickListener {
            val returnIntent = Intent()
            setResult(RESULT_CANCELED, returnIntent)
            finish()
        }
    }


    private fun getExtras() {
        // The extra holds a URI string, which compress parses later; an intent without it throws
        // here.
        uri = intent.getStringExtra("imageBit")!!
        xAspectRatio = intent.getIntExtra(X_ASPECT_RATIO, 1)
        yAspectRatio = intent.getIntExtra(Y_ASPECT_RATIO, 1)
    }

    private fun compress() {
        try {
            val file = MediaUtility.from(this, Uri.parse(uri))
            bitmap = Compressor(this).compressToBitmap(file)
        } catch (e: Exception) {
            Log.e("compress", "" + e.message)
            finish()
        }
    }

    /**
     * Encodes the cropped image as JPEG on a background thread, stores it and returns to the caller
     */
    private fun uploadProfile(bitmapCropped: Bitmap) {
        CustomDialog.getInstance().showDialog(this)
        Thread(Runnable {
            val bos = ByteArrayOutputStream()
            bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            // The bytes travel through this shared field, which ImageActivity decodes when the
            // crop request comes back with RESULT_OK.
            BaseApplication.byteArray = bos.toByteArray()
            runOnUiThread {
                CustomDialog.getInstance().hide()
                val returnIntent = Intent()
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        }).start()
    }
}
