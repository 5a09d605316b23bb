/*
 * The single instance from getInstance counts started activities across the app. A stop that
 * brings the count to zero marks the app as gone to the background. The next start that lifts the
 * count back to one clears that mark and may open the ad splash over the activity being started.
 */
package com.elmemex.base_library.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.elmemex.base_library.ActivityEntrance

/**
 * Counts started activities; when the app comes back to the foreground on a screen that is not
 * one of the two splash screens, the ad splash is shown over it.
 */
class ActivityLifecycleCallbacksImpl private constructor() : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0
    private var wentToBackground = false

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1 && wentToBackground) {
            // Cleared before the class checks, so a return onto a splash screen still uses up the
            // mark and shows no ad.
            wentToBackground = false
            val splashAd = ActivityEntrance.SplashActivityAD.cls
            // No ad while the SplashActivityAD entrance has no class set; a return onto either
            // splash screen is skipped, which also keeps the ad screen from starting itself.
            if (splashAd != null && activity.javaClass != splashAd &&
                activity.javaClass != ActivityEntrance.SplashActivity.cls
            ) {
                activity.startActivity(Intent(activity, splashAd))
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) wentToBackground = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val INSTANCE by lazy { ActivityLifecycleCallbacksImpl() }

        fun getInstance() = INSTANCE
    }
}
