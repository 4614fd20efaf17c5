/*
 * Checks in the background whether a newer app version is listed on the store page, then tells the
 * splash screen whether to force an update. doInBackground stores the scraped version text in
 * latestVersion, and AsyncTask then runs onPostExecute on the main thread, which compares that
 * field with currentVersion. The JSONObject passed between the two steps is always empty, so
 * latestVersion is their only shared state.
 */
package com.app.bestride.customclasses

import android.content.Context
import android.os.AsyncTask
import com.app.bestride.R
import com.app.bestride.activity.SplashActivity
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.IOException

class ForceUpdateAsync(
        private var currentVersion: String,
        private val context: Context
) : AsyncTask<String, String, JSONObject>() {

    private var latestVersion: String? = null

    /**
     * Any IOException, such as a timeout after 10 seconds, leaves latestVersion null, which later
     * counts as no update.
     */
    override fun doInBackground(vararg params: String?): JSONObject {
        try {
            val document = Jsoup.connect(
                    "${context.getString(R.string.store_url)}/store/apps/details?id=" + context.packageName + "&hl=en"
            )
                    .timeout(10000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
            if (document != null) {
                // The version text sits in the siblings of the "Current Version" label
                for (element in document.getElementsContainingOwnText("Current Version")) {
                    if (element.siblingElements() != null) {
                        val sibElemets = element.siblingElements()
                        // Each sibling overwrites the field, so the last sibling of the last
                        // matching element wins.
                        for (sibElemet in sibElemets) {
                            latestVersion = sibElemet.text()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return JSONObject()
    }
    override fun onPostExecute(jsonObject: JSONObject) {
        try {
            if (latestVersion != null) {
                // The versions compare part by part as numbers, a missing part counting as 0, e.g.
                // "1.9" < "1.10" means update, and "1.8" > "1.7.1" means none.
                val latest = latestVersion!!.trim().split(".").map { it.toInt() }
                val current = currentVersion.trim().split(".").map { it.toInt() }
                // Subtracting latest from current and taking the first nonzero part gives the
                // order, so equal lists such as "2.0" against "2.0.0" give null and mean no
                // update.
                val difference = (0 until maxOf(latest.size, current.size))
                        .map { current.getOrElse(it) { 0 } - latest.getOrElse(it) { 0 } }.firstOrNull { it != 0 }

                if (difference != null && difference < 0)
                    callUpdateMethod(true)
                else
                    callUpdateMethod(false)
            } else {
                callUpdateMethod(false)
            }
        } catch (e: Exception) {
            callUpdateMethod(false)
        }
        super.onPostExecute(jsonObject)
    }

    /**
     * Only a SplashActivity context is told, and any other context gets no callback.
     */
    private fun callUpdateMethod(isUpdate: Boolean) {
        if (context is SplashActivity) {
            context.onUpdate(isUpdate)
        }
    }
}
