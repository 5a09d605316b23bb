/*
 * Robolectric tests drive the decibel module's screens through their views and check the intents,
 * dialogs, toasts, permission requests and database rows that result. Each test builds its
 * activity with start, clicks views by id, and reads what the activity launched through next.
 * Permission flows are replayed by hand: the test grants permissions on the application shadow,
 * then calls onRequestPermissionsResult with the request code the activity shadow recorded. The
 * noise test takes its readings from the recorder shadow's amplitude queue, so it waits for the
 * queue to drain before idling the main looper.
 */
package com.ixravo.module_decibel

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.ActionBar
import androidx.viewpager.widget.ViewPager
import com.elmemex.app.ShadowAmplitudeRecorder
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.ui.AboutActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.feedback.SendFeedbackActivity
import com.ixravo.module_decibel.ui.activity.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

/**
 * The recorder shadow is installed for every activity started in this class, so readings come from
 * its amplitudes queue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAmplitudeRecorder::class])
class HomeAndSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        // Clearing the database and the amplitude queue before each test keeps a saved measurement
        // or an unread reading from one test out of the next; the noise test expects exactly one
        // row.
        DecibelDBManager.getInstance().deleteAll()
        ShadowAmplitudeRecorder.amplitudes.clear()
    }

    /**
     * Runs the tasks queued on the main looper, which Robolectric leaves pending until the looper
     * is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup runs create, start, post-create, resume and visible, so the views are attached to a
     * window before the test clicks them; i stays null for screens started without extras.
     */
    private fun <A : Activity> start(c: Class<A>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().get()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Pops an intent started from this activity that the test has not yet read, or null when none
     * is left.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    /**
     * Takes the last child as the WebView, so these tests depend on the page view being added
     * after every other child of that group.
     */
    private fun ViewGroup.web() = getChildAt(childCount - 1) as WebView

    @Test
    fun homeTabsSwitchPagesAndNoiseCameraAsksFirst() {
        val home = start(HomeActivity::class.java)
        assertFalse(home.supportActionBar!!.isShowing)
        val tabs = listOf(R.id.decibel, R.id.history, R.id.tools)
        // Tabs are clicked from last to first, so each click moves the pager off the previous
        // page; the filter checks that exactly the clicked tab is selected, not only that it is.
        listOf(2, 1, 0).forEach { page ->
            home.click(tabs[page])
            assertEquals(page, home.findViewById<ViewPager>(R.id.viewPagerHome).currentItem)
            assertEquals(listOf(tabs[page]), tabs.filter { home.findViewById<View>(it).isSelected })
        }
        home.click(R.id.peripheralNoise)
        // The first tap must not open the camera screen; it shows a dialog, and the permissions
        // are requested only after its positive button.
        assertNull(home.next())
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(CAMERA, RECORD_AUDIO), ask.requestedPermissions.toList())
        // Anything started so far is dropped, so the null check below sees only what the
        // permission result itself starts.
        shadowOf(home).clearNextStartedActivities()
        shadowOf(app).grantPermissions(CAMERA) // the camera alone is not enough
        // The grants follow the order of the requested names: camera granted, audio denied, so no
        // screen opens and a toast names both permissions.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertNull(home.next())
        assertEquals("使用该功能需要开启相机权限、录音权限", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // With both permissions held, one click is expected to open the camera screen with no
        // dialog in between.
        home.click(R.id.peripheralNoise)
        assertEquals(AroundNoiseActivity::class.java.name, home.next().component?.className)
    }

    @Test
    fun noiseCameraShotStopsTheTestAndSharesThePicture() {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        // A bare camera with id 0 is registered so the noise screen has a device to open.
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        ShadowAmplitudeRecorder.amplitudes.addAll(listOf(10, 10, 1000))
        val cam = start(AroundNoiseActivity::class.java)
        // The newest file in the app's files directory is taken as the one the screen just began
        // writing; the media player shadow gets a 1500 ms duration and no preparation delay for
        // that path.
        val file = app.filesDir.listFiles()!!.maxByOrNull { it.lastModified() }!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1500, 0))
        // Polls every 100 ms, up to 100 times, until the three queued readings are taken, then
        // waits 300 ms more so work from the last one can reach the main looper before idle.
        repeat(100) { if (ShadowAmplitudeRecorder.amplitudes.isNotEmpty()) Thread.sleep(100) }
        Thread.sleep(300)
        idle()
        cam.click(R.id.takePicture)
        idle()
        assertEquals(60f, DecibelDBManager.getInstance().getAllDecibel().single().avgDecibel, 0.01f)
        listOf(R.id.takePictureSwitcher, R.id.rightSwitcher)
            .forEach { assertEquals(1, cam.findViewById<ViewSwitcher>(it).displayedChild) }
        // as on a device: Pictures lies in external storage, which the FileProvider's paths name
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        cam.click(R.id.saveImage)
        // the picture is written to shared storage, so sharing asks for that grant first
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.shareImage)!!.performClick()
        // Sharing first stops at a request for WRITE_EXTERNAL_STORAGE alone; the send intent
        // appears only after that result arrives with the grant.
        assertNotEquals(Intent.ACTION_SEND, cam.next().action)
        val ask = shadowOf(cam).lastRequestedPermission
        assertEquals(WRITE_EXTERNAL_STORAGE, ask.requestedPermissions.single())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        cam.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        val send = cam.next()
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.elmemex.app.decibel.share", "${uri.scheme}://${uri.authority}")
    }

    @Test
    fun settingRowsOpenTheirPages() {
        val s = start(SettingActivity::class.java)
        assertEquals(s.getString(R.string.setting), s.title)
        assertEquals("粤ICP备18161391号-6A", s.text(R.id.appBeiAnText))
        val web = WebViewActivity::class.java.name + " https://"
        val pages = "pages.example/privacy_policy/"
        mapOf(
            R.id.aboutUs to AboutActivity::class.java.name,
            R.id.feedback to SendFeedbackActivity::class.java.name,
            R.id.yinsizhengche to web + "docs.example/android/privacy_policy.html?app_name=噪音分贝仪&pack_name=com.elmemex.app",
            R.id.sdkList to "$web${pages}aaa_jianbao/com.elmemex.app/sdklist_cn.html?",
            R.id.userInfoList to "$web${pages}aaa_jianbao/collect_user_info_dispense.html?",
            R.id.xieyi to "$web${pages}user_agreement_dispense.html?",
            R.id.appBeiAn to "null https://beian.miit.gov.cn/#/Integrated/recordQuery"
        ).forEach { (id, want) ->
            s.click(id)
            val i = s.next()
            // Web rows carry their URL in the URL_KEY extra and other rows in the intent data;
            // only the prefix is compared, and the record-lookup row is expected to name no class,
            // so its text starts with the literal null.
            assertTrue(want, "${i.component?.className} ${i.getStringExtra(WebViewActivity.URL_KEY) ?: i.dataString}".startsWith(want))
        }
    }

    @Test
    fun aboutShowsAppAndCompanyUnderABarWhoseBackCloses() {
        val a = start(AboutActivity::class.java)
        assertEquals(listOf("噪音分贝仪", "V1.0.0", WebViewActivity.companyName, WebViewActivity.email),
            listOf(R.id.aboutAppName, R.id.aboutVersion, R.id.aboutCompany, R.id.aboutEmail).map { a.text(it) })
        val bar = a.supportActionBar!!
        // Both must hold: the bar is showing and home-as-up is among its display options, the
        // arrow that the home item below stands for.
        assertTrue(bar.isShowing && bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals("关于我们", a.title)
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun feedbackNeedsTextThenMailsItWithTheContact() {
        val f = start(SendFeedbackActivity::class.java)
        // Submitting with empty content shows a toast and must start nothing.
        f.click(R.id.submit)
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        assertNull(f.next())
        f.findViewById<EditText>(R.id.feedbackContent).setText("太吵")
        f.findViewById<EditText>(R.id.contact).setText("13800000000")
        f.click(R.id.submit)
        val mail = f.next()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + WebViewActivity.email, mail.dataString)
        assertEquals("太吵\n\n联系方式：13800000000", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun webPageLoadsAndBackStepsBackFirst() {
        val url = "https://pages.example/a.html"
        val w = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.URL_KEY, url))
        val web = w.findViewById<ViewGroup>(android.R.id.content).web()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Pushes the first page and then a second, so the WebView shadow holds a history that a
        // back press can step into.
        listOf(url, "https://pages.example/b.html").forEach(shadowOf(web)::pushEntryToHistory) // a link followed
        // The first back press should step the WebView back to the first page; the second, with no
        // page behind it, finishes the activity.
        w.onBackPressed()
        assertEquals(url, web.url)
        assertFalse(w.isFinishing)
        w.onBackPressed()
        assertTrue(w.isFinishing)
        // The other package's WebViewActivity is started without a URL extra and is expected to
        // load its own default address into the WebView added last to R.id.view.
        val sr = start(com.sr.cejuyiczclds.activity.WebViewActivity::class.java)
        assertEquals("http://www.baidu.com", shadowOf(sr.findViewById<ViewGroup>(R.id.view).web()).lastLoadedUrl)
    }
}
