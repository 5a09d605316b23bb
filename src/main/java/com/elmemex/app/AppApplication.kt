/*
 * Registers this app's concrete splash, ad splash and home activity classes into the cls slots of
 * the ActivityEntrance entries at startup.
 */
package com.elmemex.app

import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.elmemex.ad.SplashActivity
import com.elmemex.ad.SplashActivityAD
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.BaseApplication

class AppApplication : BaseApplication() {
    override fun onCreate() {
        // The base setup must run first so the shared application reference is set before anything
        // else uses it.
        super.onCreate()
        ActivityEntrance.SplashActivity.cls = SplashActivity::class.java
        ActivityEntrance.SplashActivityAD.cls = SplashActivityAD::class.java
        ActivityEntrance.HomeActivity.cls = HomeActivity::class.java
    }
}
