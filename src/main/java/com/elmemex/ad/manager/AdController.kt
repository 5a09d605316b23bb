package com.elmemex.ad.manager

import android.app.Activity
import android.widget.FrameLayout
import com.elmemex.ad.SplashActivity
import com.elmemex.ad.SplashActivityAD
import com.elmemex.ad.net.TypeBean
import com.elmemex.base_library.utils.SPUtil
import com.google.gson.Gson
import kotlin.random.Random

/**
 * Shows a page's ads as its TypeBean, stored by SplashActivity under the page name, says: none
 * without a config or with status false; else TT with the chance ad_percent in 100, else GDT.
 */
class AdController private constructor(
    private val activity: Activity,
    private val pageKey: String,
    private val container: FrameLayout?,
    private val bannerContainer: FrameLayout?
) {
    private var network: AdNetworkStandIn? = null

    fun show() {
        val typeBean = SPUtil.getInstance().getString(pageKey)
            ?.let { Gson().fromJson(it, TypeBean::class.java) }
        if (typeBean == null || !typeBean.status) {
            onSplashEnd()
            return
        }
        val percent = typeBean.ad_percent.toIntOrNull() ?: 0
        val network = if (Random.nextInt(100) < percent) TT_AD else GDT_AD
        this.network = network
        bannerContainer?.let { network.showBanner(it) }
        container?.let {
            if (pageKey == START_PAGE) network.showSplash(it) { onSplashEnd() }
            else network.showNative(it)
        }
    }

    /**
     * The splash screens go on once the start_page ad has ended or when there is none.
     */
    private fun onSplashEnd() {
        if (pageKey != START_PAGE) return
        when (activity) {
            is SplashActivity -> activity.checkIn()
            is SplashActivityAD -> activity.finish()
        }
    }

    fun destroy() {
        container?.let { network?.cancel(it) }
        container?.removeAllViews()
        bannerContainer?.removeAllViews()
    }

    class Builder(private val activity: Activity, private val pageKey: String) {
        private var container: FrameLayout? = null
        private var bannerContainer: FrameLayout? = null

        fun setContainer(container: FrameLayout?) = apply { this.container = container }

        fun setBannerContainer(bannerContainer: FrameLayout?) =
            apply { this.bannerContainer = bannerContainer }

        fun create() = AdController(activity, pageKey, container, bannerContainer)
    }

    companion object {
        private const val START_PAGE = "start_page"
    }
}
