/*
 * Runs the launch screen: a chained logo, text, road, city and car animation plays while an app
 * version check runs alongside it. The next screen opens only after both have set their flag.
 * onCreate starts the animation after a 200 ms delay and starts the check at once. Each path ends
 * by setting isAnimFinish or isAutoUpdateFinish and calling openActivity, so whichever finishes
 * second does the navigation. If onUpdate receives true, a non-cancelable dialog takes over and
 * the splash never navigates on; the update is then downloaded through DownloadController on API
 * 26+ or sent to the store listing.
 */
package com.app.bestride.activity

import android.Manifest
import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AlertDialog

import com.app.bestride.CommonMethods
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.customclasses.ForceUpdateAsync
import com.app.bestride.customclasses.Techniques1
import com.app.bestride.customclasses.YoYo1
import com.app.bestride.loginhelper.LoginHelper
import com.app.bestride.utils.ServiceUtility
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_splash.*

import org.qualario.commonlibrary.appupdater.DownloadController
import org.qualario.commonlibrary.halper.ConnectivityHelper
import org.qualario.commonlibrary.halper.ToastHelper
import org.qualario.commonlibrary.permission.PermissionCheck
import org.qualario.commonlibrary.permission.PermissionResultHandler
import org.qualario.commonlibrary.utils.ActivityNav
import org.qualario.commonlibrary.utils.SharedPreferance

class SplashActivity : ParentActivity() {

    /**
     * Set only when the car2 animation ends, which is the last step of the chain.
     */
    var isAnimFinish = false
    /**
     * Set on every check path that needs no update: no network, any exception, or onUpdate(false).
     */
    var isAutoUpdateFinish = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Counting the delay, the chain takes about 200 + 400 (logo) + 500 (road) + 1000 (city) +
        // 1200 (cars) = 3300 ms before isAnimFinish is set. The text fade runs during the logo
        // zoom and adds nothing to this.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                logoAnim()
            }
        }, 200)

        // Started at once so the network check overlaps the animation instead of following it.
        forceUpdate()
    }

    private
    fun logoAnim() {
        YoYo.with(Techniques.ZoomIn)
            .duration(400)
            .onStart {
                // Each step makes its view visible only as its animation starts, so the parts
                // appear in sequence.
                ivLogo.visibility = View.VISIBLE
            }
            .interpolate(DecelerateInterpolator())
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    roadAnim()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    // The text fades in alongside the logo zoom rather than after it.
                    textAnim()
                }
            })
            .playOn(ivLogo);
    }

    private
    fun textAnim() {
        YoYo.with(Techniques.FadeIn)
            .duration(700)
            .onStart {
                llText.visibility = View.VISIBLE
            }
            .interpolate(DecelerateInterpolator())
            .playOn(llText);
    }

    private
    fun roadAnim() {
        YoYo.with(Techniques.FadeIn)
            .duration(500)
            .onStart {
                ivRoad.visibility = View.VISIBLE
            }
            .interpolate(DecelerateInterpolator())
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    cityAnim()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            .playOn(ivRoad);
    }

    private
    fun cityAnim() {
        YoYo.with(Techniques.SlideInUp)
            .duration(1000)
            .onStart {
                ivCity.visibility = View.VISIBLE
            }
            .interpolate(DecelerateInterpolator())
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Both cars start together, but only car2 has a listener. With equal 1200 ms
                    // durations, its end stands for the end of the whole sequence.
                    car1Anim()
                    car2Anim()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            .playOn(ivCity);
    }

    private
    fun car1Anim() {
        YoYo1.with(Techniques1.SlideInLeft)
            .duration(1200)
            .onStart {
                ivCar1.visibility = View.VISIBLE
            }
            .interpolate(DecelerateInterpolator())
            .playOn(ivCar1);
    }

    private
    fun car2Anim() {
        YoYo1.with(Techniques1.SlideInRight)
            .duration(1200)
            .onStart {
                ivCar2.visibility = View.VISIBLE
            }
            .interpolate(DecelerateInterpolator())
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    Log.e("time", "anim end")
                    isAnimFinish = true
                    openActivity()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    Log.e("time", "anim start")
                }
            })
            .playOn(ivCar2);
    }

    // Moves on only once both the splash animation and the update check are done.
    private
    fun openActivity() {
        if (isAnimFinish && isAutoUpdateFinish) {

            // Runs before navigation, so the service starts and the date is stored on every pass
            // through here, whichever screen comes next.
            callApiThrowServices()

            if (LoginHelper.getInstance().checkLogin()) {
                ActivityNav.getInstance()!!.callActivity(this@SplashActivity, HomeActivity::class.java)
            } else {
                ActivityNav.getInstance()!!.callActivity(this@SplashActivity, AuthenticationActivity::class.java)
            }
            // Calls the overridden onBackPressed, which hands this activity to
            // ActivityNav.killActivity, so the splash is closed after the next screen is started.
            onBackPressed()
        }
    }

    private
    fun callApiThrowServices() {
        Log.e("services", "called")
        ServiceUtility.startService(this)
        SharedPreferance.setValue(CommonMethods.IS_DIFFERENT_DATE, CommonMethods.getCurrentDate())
    }

    /**
     * Overridden so that both the back key and openActivity close the splash through
     * ActivityNav.killActivity instead of the default behaviour.
     */
    override fun onBackPressed() {
        ActivityNav.getInstance()!!.killActivity(this)
    }

    private fun forceUpdate() {
        Log.e("call", "forceUpdate")
        try {
            // With no connection the check is skipped and counted as finished, so an offline
            // launch still moves on after the animation.
            if (ConnectivityHelper.isConnectingToInternet()) {
                val packageManager = this.packageManager
                var packageInfo: PackageInfo? = null
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                Log.e("versionName", packageInfo!!.versionName)

                // Passes the installed versionName and this activity; the update step is finished
                // only through onUpdate.
                ForceUpdateAsync(packageInfo.versionName, this@SplashActivity).execute()
            } else {
                isAutoUpdateFinish = true
                openActivity()
            }
        } catch (e: Exception) {
            isAutoUpdateFinish = true
            openActivity()
        }

    }

    /**
     * Public so it can be called with the check's outcome. True leaves isAutoUpdateFinish false,
     * so openActivity can never pass and the user stays on the dialog.
     */
    fun onUpdate(isUpdate: Boolean) {
        Log.e("versionName", isUpdate.toString())
        if (isUpdate) {
            showForceUpdateDialog()
        } else {
            isAutoUpdateFinish = true
            openActivity()
        }
    }


    private fun showForceUpdateDialog() {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.DialogTheme))

        dialog.setTitle(resources.getString(R.string.youAreNotUpdatedTitle))
        dialog.setMessage(resources.getString(R.string.youAreNotUpdatedMessage))
        // Not cancelable, so back presses and outside taps cannot dismiss it; the positive button
        // is the only way out.
        dialog.setCancelable(false)
        dialog.setPositiveButton(resources.getString(R.string.update)) { di, i ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                di.cancel()
                updateAppFromOwn()
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                di.cancel()
                finish()
            }
        }
        dialog.show()
    }

    /**
     * Assigned in updateAppFromOwn before the permission check can call onGranted, and rebuilt in
     * onActivityResult, so it is set before either one reads it.
     */
    lateinit var downloadController: DownloadController

    private
    fun updateAppFromOwn() {
        downloadController =
            DownloadController(this@SplashActivity, "https://downloads.example/android/app.apk")

        // The download is queued only after write-storage permission is granted. On denial a toast
        // asks the user to accept, and since the dialog is already gone, nothing else moves the
        // splash on.
        PermissionCheck.check(
            this@SplashActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            , "",
            object : PermissionResultHandler() {
                override fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {
                    ToastHelper.showMessage(this@SplashActivity, "Please accept request for install update")
                    super.onPermissionDenied(context, deniedPermissions)
                }

                override fun onGranted() {
                    downloadController.enqueueDownload()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("activityResult", "call")
        // For request code 1245 a new controller is built here instead of reusing the field, so
        // this path does not depend on updateAppFromOwn having run in this activity instance.
        if (requestCode == 1245) {
            downloadController = DownloadController(this@SplashActivity, "https://downloads.example/android/app.apk")
            downloadController.checkAllowPermission()
        }
    }
}
