package org.qualario.commonlibrary.imagemediahandler

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.content.FileProvider

import java.io.File

object MediaUtility {

    const val MEDIA_TYPE_IMAGE = 1

    /**
     * Copies what `uri` points to (a picked image or the camera's output) into one scratch file in
     * the cache, since Compressor reads files. Each call overwrites the previous copy.
     */
    fun from(context: Context, uri: Uri): File {
        val file = File(context.cacheDir, "media_from")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }

    /**
     * A new file in the app's pictures folder for the camera to write to (type 1 = image, else
     * video), as a FileProvider uri from Android 7 on.
     */
    fun getOutputMediaFileUri(context: Context, type: Int): Uri {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        dir.mkdirs()
        val file = File(dir, "IMG_" + System.currentTimeMillis() + if (type == MEDIA_TYPE_IMAGE) ".jpg" else ".mp4")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        else Uri.fromFile(file)
    }
}
