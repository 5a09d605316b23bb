/*
 * Robolectric tests of the decibel page using the ShadowAmplitudeRecorder shadow. A run queues
 * peak amplitudes, clicks start, gives the newest file in filesDir a duration through
 * ShadowMediaPlayer, waits for the page's timer to drain the queue, then clicks stop. The tests
 * check the saved record and shown average, that short, empty or interrupted runs save as
 * expected, the permission rationale flow, and the bands of getDecibelDes.
 */
package com.ixravo.module_decibel

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import com.elmemex.app.ShadowAmplitudeRecorder
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.ixravo.module_decibel.view.ColumnarDecibel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAmplitudeRecorder::class])
class DecibelTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The manager and the recorder's queue are static: each test starts from none. */
    @Before
    fun clean() {
        DecibelDBManager.getInstance().deleteAll()
        ShadowAmplitudeRecorder.amplitudes.clear()
    }

    /**
     * Lazy, so the activity is built only by tests that use it, and JUnit's new instance per test
     * gives each its own.
     */
    private val home by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup() }

    private fun decibelPage() =
        home.get().supportFragmentManager.fragments.filterIsInstance<DecibelFragment>().single()

    /** Lets the timer read the queued amplitudes; what it posts waits for the main looper. */
    private fun readAll() {
        // Real sleeps rather than looper idling, since the readings are taken off the main looper;
        // up to 10 s while any remain, then 300 ms for the last one.
        repeat(100) { if (ShadowAmplitudeRecorder.amplitudes.isNotEmpty()) Thread.sleep(100) }
        Thread.sleep(300)
    }

    /** Starts a test, lets the readings (amplitudes) come in, stops it with a file of duration ms. */
    private fun run(page: DecibelFragment, duration: Int, vararg amplitudes: Int) {
        ShadowAmplitudeRecorder.amplitudes.addAll(amplitudes.toList())
        val start = page.requireView().findViewById<TextView>(R.id.startButton)
        start.performClick()
        assertTrue(start.isSelected)
        // The newest file in filesDir is taken as the one the start click began; registering it
        // makes a MediaPlayer on that path report duration ms.
        val file = RuntimeEnvironment.getApplication().filesDir.listFiles()!!.maxByOrNull { it.lastModified() }!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(duration, 0))
        readAll()
        idle()
        start.performClick()
        idle()
        assertFalse(start.isSelected)
    }

    @Test
    fun aRunOfReadingsSavesOneRecord() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val page = decibelPage()
        // the first two readings are dropped; then 60, 80 and 40 dB
        run(page, 1500, 10, 10, 1000, 10000, 100)
        // The shown average and the record both come from the kept readings: (60 + 80 + 40) / 3 =
        // 60, with min 40 and max 80.
        assertEquals("60.0", page.requireView().findViewById<TextView>(R.id.averageDecibelValue).text.toString())
        val record = DecibelDBManager.getInstance().getAllDecibel().single()
        assertEquals(40f, record.minDecibel, 0.01f)
        assertEquals(80f, record.maxDecibel, 0.01f)
        assertEquals(60f, record.avgDecibel, 0.01f)
        assertEquals(getDecibelDes(60f), record.des)
        assertEquals("备注1", record.remark)
        assertEquals(1500, record.duration)
        home.destroy() // leaving the screen after a stop saves nothing more
        idle()
        assertEquals(1, DecibelDBManager.getInstance().itemCount)
    }

    @Test
    fun leavingMidTestSavesTheRunAndDropsReadingsStillQueued() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Only 1000 is applied before leaving; 10000 is taken from the recorder, but with no idle
        // before destroy its posted update never runs, so the saved average stays 60.
        ShadowAmplitudeRecorder.amplitudes.addAll(listOf(10, 10, 1000))
        decibelPage().requireView().findViewById<TextView>(R.id.startButton).performClick()
        val file = RuntimeEnvironment.getApplication().filesDir.listFiles()!!.maxByOrNull { it.lastModified() }!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))
        readAll()
        idle()
        ShadowAmplitudeRecorder.amplitudes.add(10000)
        readAll()
        home.destroy()
        idle()
        assertEquals(60f, DecibelDBManager.getInstance().getAllDecibel().single().avgDecibel, 0.01f)
    }

    @Test
    fun barsTakeAReadingBeforeTheirFirstLayout() =
        ColumnarDecibel(RuntimeEnvironment.getApplication()).addDecibel(60f)

    @Test
    fun shortOrEmptyRunsAreNotSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val page = decibelPage()
        // A 400 ms file is expected to be too short to keep, and a run of only the two dropped
        // readings has nothing to save, so neither adds a record.
        run(page, 400, 10, 10, 1000)
        run(page, 1500, 10, 10)
        assertEquals(0, DecibelDBManager.getInstance().itemCount)
    }

    @Test
    fun withoutPermissionTheRationaleComesFirstThenTheRequest() {
        val page = decibelPage()
        val start = page.requireView().findViewById<TextView>(R.id.startButton)
        // Without RECORD_AUDIO the first click only shows a rationale; its positive button sends
        // the request, and granting then delivering the result starts the test.
        start.performClick()
        assertFalse(start.isSelected)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val activity = page.requireActivity()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(start.isSelected)
        // Stops the running test.
        start.performClick()
    }

    @Test
    fun descriptionsFollowTheBands() {
        // Values below 0 and above 150 have no word; each band includes its lower bound, as 19.9
        // and 20 show.
        assertNull(getDecibelDes(Float.MIN_VALUE))
        assertNull(getDecibelDes(-0.1f))
        assertNull(getDecibelDes(150.1f))
        assertEquals("万籁俱寂", getDecibelDes(0f))
        assertEquals("万籁俱寂", getDecibelDes(19.9f))
        assertEquals("安静", getDecibelDes(20f))
        assertEquals("很吵", getDecibelDes(89.9f))
        assertEquals("极度危险", getDecibelDes(150f))
    }
}
