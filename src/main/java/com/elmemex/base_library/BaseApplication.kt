/*
 * Base Application that exposes itself through the companion's application property and registers
 * the shared activity lifecycle callbacks once at startup.
 */
package com.elmemex.base_library

import android.app.Application
import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl

open class BaseApplication : Application() {

    companion object {
        /**
         * This is lateinit, so reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: Application
            private set
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksImpl.getInstance())
    }
}
