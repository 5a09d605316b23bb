// Stand-in for the two ad networks' SDKs, which are not rebuilt here (see README): each fills a
// container with a plain placeholder naming the network and the slot id kept in SPUtil.
package com.elmemex.ad.manager

import android.app.Application
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.elmemex.base_library.utils.SPUtil

abstract class AdNetworkStandIn(
    private val networkName: String,
    private val color: Int,
    private val appKeyName: String,
    private val splashKeyName: String,
    private val bannerKeyName: String,
    private val nativeKeyName: String
) {
    private val handler = Handler(Looper.getMainLooper())

    var appKey: String? = null
        private set

    protected fun init(application: Application) {
        appKey = SPUtil.getInstance().getString(appKeyName)
    }

    fun showBanner(container: FrameLayout) = fill(container, "banner", bannerKeyName, 50)

    fun showNative(container: FrameLayout) = fill(container, "原生", nativeKeyName, 200)

    /** The placeholder splash ends after SPLASH_MILLIS, unless cancel comes first. */
    fun showSplash(container: FrameLayout, onEnd: () -> Unit) {
        fill(container, "开屏", splashKeyName, 0)
        handler.postAtTime(onEnd, container, SystemClock.uptimeMillis() + SPLASH_MILLIS)
    }

    fun cancel(container: FrameLayout) = handler.removeCallbacksAndMessages(container)

    private fun fill(container: FrameLayout, slot: String, slotKeyName: String, heightDp: Int) {
        val density = container.resources.displayMetrics.density
        container.removeAllViews()
        container.addView(TextView(container.context).apply {
            text = "$networkName $slot ${SPUtil.getInstance().getString(slotKeyName)}"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (heightDp == 0) ViewGroup.LayoutParams.MATCH_PARENT else (heightDp * density).toInt()
        ))
    }

    companion object {
        const val SPLASH_MILLIS = 3000L
    }
}

object TT_AD : AdNetworkStandIn(
    "头条广告", Color.rgb(0xE6, 0x51, 0x00), "kTouTiaoAppKey",
    "kTouTiaoKaiPing", "kTouTiaoBannerKey", "kTouTiaoSeniorKey"
) {
    fun initAd(application: Application) = init(application)
}

object GDT_AD : AdNetworkStandIn(
    "广点通广告", Color.rgb(0x15, 0x65, 0xC0), "kGDTMobSDKAppKey",
    "kGDTMobSDKKaiPingKey", "kGDTMobSDKBannerKey", "kGDTMobSDKNativeKey"
) {
    fun initGDT(application: Application) = init(application)
}
