/*
 * Robolectric tests of the app's first screens: the splash's config download and agreement dialog,
 * AdController's choice between two ad sources by stored page config, the start-page ad's hand-off
 * to home, and home's exit dialog. State passes through SPUtil keys, and dialogs are reached as
 * ShadowDialog's latest, so clicks follow the order the screens show them.
 */
package com.elmemex.ad

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.net.TypeBean
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base_library.AgreementDialog
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.utils.SPUtil
import com.google.gson.Gson
import com.ixravo.module_decibel.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun agreementDialog() = ShadowDialog.getLatestDialog() as AgreementDialog

    @Test
    fun configFromTheServerIsStoredPerPage() {
        // Starts a stub config server in a separate JVM on port 8765 with its output joined to the
        // test's; the splash's config is expected to come from it.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/config-server/AdConfigServer.java", "8765")
            .inheritIO().start()
        try {
            // Polls up to 100 times, 200 ms apart, for the port to accept; return@repeat skips
            // only that iteration's sleep, so later iterations reconnect without waiting.
            repeat(100) { if (runCatching { Socket("localhost", 8765).close() }.isSuccess) return@repeat; Thread.sleep(200) }
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            // Waits up to about 10 s, idling the main looper between checks so work posted there
            // can store start_page.
            repeat(100) { if (SPUtil.getInstance().getString("start_page") == null) { Thread.sleep(100); idle() } }
        } finally {
            server.destroy()
        }
        // These values are the stub server's answer: start_page on with ad_percent 50,
        // setting_page off, and the app key stored under its own key.
        val startPage = Gson().fromJson(SPUtil.getInstance().getString("start_page"), TypeBean::class.java)
        assertTrue(startPage.status)
        assertEquals("50", startPage.ad_percent)
        assertFalse(Gson().fromJson(SPUtil.getInstance().getString("setting_page"), TypeBean::class.java).status)
        assertEquals("5100001", SPUtil.getInstance().getString("kTouTiaoAppKey"))
    }

    @Test
    fun agreeingOpensHomeAndIsRemembered() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Agreeing starts HomeActivity and finishes the splash; after the reset below, a null
        // latest dialog proves a second splash showed no agreement and went straight home.
        agreementDialog().findViewById<TextView>(R.id.yes).performClick()
        idle()
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)

        ShadowDialog.reset()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun decliningClosesAndTheLinksOpenTheAgreementPages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val content = agreementDialog().findViewById<TextView>(R.id.agreementContent)
        val spans = (content.text as android.text.Spanned)
            .getSpans(0, content.text.length, android.text.style.ClickableSpan::class.java)
        // Each span starts a WebViewActivity; nextStartedActivity removes one intent per call, so
        // two calls read both URLs.
        spans.forEach { it.onClick(content) }
        val urls = List(2) { shadowOf(splash).nextStartedActivity.getStringExtra(WebViewActivity.URL_KEY)!! }
        assertTrue(urls.any { it.contains("user_agreement") } && urls.any { it.contains("privacy_policy.html") })

        agreementDialog().findViewById<TextView>(R.id.no).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(SPUtil.getInstance().getBoolean("AGREEMENT_KEY"))
    }

    @Test
    fun adControllerFollowsThePageConfig() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call stores its config under home_page and builds a fresh controller with new
        // containers, so results do not mix.
        fun show(config: String?): Pair<FrameLayout, FrameLayout> {
            SPUtil.getInstance().putString("home_page", config)
            val container = FrameLayout(activity)
            val banner = FrameLayout(activity)
            AdController.Builder(activity, "home_page").setContainer(container)
                .setBannerContainer(banner).create().show()
            return container to banner
        }
        fun text(layout: FrameLayout) = (layout.getChildAt(0) as TextView).text.toString()

        // No config or status false leaves the container empty; with status true, ad_percent 0
        // fills both containers from one source and 100 from the other, told apart by the first
        // child's text.
        assertEquals(0, show(null).first.childCount)
        assertEquals(0, show("""{"status":false,"ad_percent":"100"}""").first.childCount)
        val (gdt, gdtBanner) = show("""{"status":true,"ad_percent":"0"}""")
        assertTrue(text(gdt).startsWith("广点通广告") && text(gdtBanner).startsWith("广点通广告"))
        val (tt, ttBanner) = show("""{"status":true,"ad_percent":"100"}""")
        assertTrue(text(tt).startsWith("头条广告") && text(ttBanner).startsWith("头条广告"))
    }

    @Test
    fun startPageAdEndsInHome() {
        SPUtil.getInstance().putBoolean("AGREEMENT_KEY", true)
            .putString("start_page", """{"status":true,"ad_percent":"100"}""")
            .putString("kTouTiaoKaiPing", "887100001")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val ad = splash.findViewById<FrameLayout>(R.id.frameLayout).getChildAt(0) as TextView
        assertEquals("头条广告 开屏 887100001", ad.text.toString())
        assertFalse(splash.isFinishing)
        // Four seconds of looper time let the start ad end and the splash start home.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun exitDialogYesClosesHome() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as ExitDialog
        // The no button keeps home open; yes on a second dialog finishes it.
        dialog.findViewById<TextView>(R.id.no).performClick()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        (ShadowDialog.getLatestDialog() as ExitDialog).findViewById<TextView>(R.id.yes).performClick()
        assertTrue(home.isFinishing)
    }
}
