package org.qualario.commonlibrary.utils

import android.app.Activity
import android.content.Intent

class ActivityNav {

    companion object {
        private val activityNav = ActivityNav()

        fun getInstance(): ActivityNav? {
            return activityNav
        }

        // Some screens read the singleton as a property; the JVM name keeps it apart from
        // getInstance().
        val instance: ActivityNav?
            @JvmName("instanceRef") get() = activityNav
    }

    fun callActivity(activity: Activity?, cls: Class<*>) {
        activity?.startActivity(Intent(activity, cls))
    }

    fun callActivityIntent(activity: Activity?, intent: Intent) {
        activity?.startActivity(intent)
    }

    /**
     * Opens `cls` as the only screen: a new task replaces the back stack, so Back leaves the app.
     */
    fun <T> callNewActivity(activity: Activity?, cls: Class<T>) {
        if (activity != null) callNewActivityIntent(activity, Intent(activity, cls))
    }

    fun callNewActivityIntent(activity: Activity?, intent: Intent) {
        if (activity == null) return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    fun killActivity(activity: Activity?) {
        if (activity != null) {
            activity.finish()
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
