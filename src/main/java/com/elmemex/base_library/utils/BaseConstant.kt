/*
 * App-wide values read from the Application held by BaseApplication. channel and versionName ask
 * the package manager once, on first read, and keep that answer for the life of the process.
 */
package com.elmemex.base_library.utils

import android.app.Application
import android.content.pm.PackageManager
import com.elmemex.base_library.BaseApplication

object BaseConstant {

    val application: Application
        get() = BaseApplication.application

    /**
     * The build channel, from the manifest's UMENG_CHANNEL meta-data; empty when none is given.
     */
    val channel: String by lazy {
        application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("UMENG_CHANNEL") ?: ""
    }

    val versionName: String by lazy {
        // Empty when the package declares no versionName.
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""
    }
}
