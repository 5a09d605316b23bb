/*
 * Robolectric tests cover the tools tab: the torch tile, the sound meter, the magnifier's zoom
 * limits and the preview-size picker. Cameras are described through the CameraManager shadow with
 * addCamera, and the sound meter reads amplitudes queued on the recorder shadow, so its test waits
 * for the queue to empty before idling the main looper. Each check then reads torch state, view
 * text, seek bar progress, toasts or files.
 */
package com.sr.cejuyiczclds

import android.Manifest
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Environment
import android.os.Looper
import android.util.Size
import android.widget.SeekBar
import android.widget.TextView
import com.elmemex.app.ShadowAmplitudeRecorder
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.sr.cejuyiczclds.activity.MagnifierActivity
import com.sr.cejuyiczclds.activity.SoundActivity
import com.sr.cejuyiczclds.custom.DialView
import com.sr.cejuyiczclds.utils.getCloselyPreSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAmplitudeRecorder::class])
class ToolsTabTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this shadow belongs to the application of the
     * running test.
     */
    private val cameras = shadowOf(app.getSystemService(CameraManager::class.java))

    /**
     * Builds one characteristics object from the key and value pairs and registers it as camera 0;
     * the unchecked cast lets a value of any type be set under a key of unknown type.
     */
    private fun addCamera(vararg settings: Pair<CameraCharacteristics.Key<*>, Any>) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        @Suppress("UNCHECKED_CAST")
        settings.forEach { (key, value) -> shadowOf(characteristics).set(key as CameraCharacteristics.Key<Any>, value) }
        cameras.addCamera("0", characteristics)
    }

    @Test
    fun flashlightTileTogglesTheTorchAndLeavingTurnsItOff() {
        addCamera(CameraCharacteristics.FLASH_INFO_AVAILABLE to true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val tile = home.get().findViewById<android.view.View>(R.id.flashlight)
        // Clicks go on, off, then on again; leaving the screen through pause, stop and destroy
        // must then switch the torch off without another click.
        tile.performClick()
        assertTrue(cameras.getTorchMode("0"))
        tile.performClick()
        assertFalse(cameras.getTorchMode("0"))
        tile.performClick()
        home.pause().stop().destroy()
        assertFalse(cameras.getTorchMode("0"))
    }

    @Test
    fun soundMeterShowsTheLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAmplitudeRecorder.amplitudes.add(1000)
        val sound = Robolectric.buildActivity(SoundActivity::class.java).setup()
        // Waits up to 5 s in 100 ms steps for the reading to be taken, then 300 ms more before
        // idling so its result can reach the main looper.
        repeat(50) { if (ShadowAmplitudeRecorder.amplitudes.isNotEmpty()) Thread.sleep(100) }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The expected 60 equals 20·log10(1000) for the queued amplitude, shown both as text and
        // as the dial's degree.
        assertEquals("60 dB", sound.get().findViewById<TextView>(R.id.dbTv).text.toString())
        assertEquals(60, sound.get().findViewById<DialView>(R.id.dbView3).degree)
        // With stop set to fail, pausing must still leave the recorder whose stop failed in the
        // released state.
        ShadowAmplitudeRecorder.stopFails = true // paused before the recorder had data
        sound.pause()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowAmplitudeRecorder.failedStop!!.state)
    }

    @Test
    fun soundMeterRecordsWhenExternalStorageIsGone() {
        // The external cache name becomes a link to a path that does not exist, so nothing can be
        // created there, and the recording is expected in the internal cache instead; the delete
        // comes first because createSymbolicLink fails when the name is already taken.
        val external = File(Environment.getExternalStorageDirectory(), "${app.packageName}-cache")
        external.deleteRecursively()
        Files.createSymbolicLink(external.toPath(), File(external.parentFile, "unmounted/cache").toPath())
        Robolectric.buildActivity(SoundActivity::class.java).setup()
        assertTrue(File(app.cacheDir, "temp.amr").exists())
    }

    @Test
    fun magnifierZoomStopsAtItsEnds() {
        // Camera 0 reports a 4× maximum digital zoom and a 4000×3000 active array.
        addCamera(
            CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM to 4f,
            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE to Rect(0, 0, 4000, 3000)
        )
        val magnifier = Robolectric.buildActivity(MagnifierActivity::class.java).setup().get()
        val seekBar = magnifier.findViewById<SeekBar>(R.id.seekBar)
        // The seek bar starts at its lowest, so zooming out only shows the limit toast; one zoom
        // in then raises it by a single step.
        magnifier.findViewById<TextView>(R.id.zoom_out).performClick()
        assertEquals(magnifier.getString(R.string.zoomOutMax), ShadowToast.getTextOfLatestToast())
        magnifier.findViewById<TextView>(R.id.zoom_in).performClick()
        assertEquals(1, seekBar.progress)
        // Once the bar is at its maximum, zooming in shows the other limit toast.
        seekBar.progress = seekBar.max
        magnifier.findViewById<TextView>(R.id.zoom_in).performClick()
        assertEquals(magnifier.getString(R.string.zoomInMax), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun previewSizeFitsTheScreenElseTheClosestRatio() {
        val sizes = listOf(Size(1280, 720), Size(1920, 1080), Size(1600, 1200))
        // 1920×1080 is the 1080×1920 screen turned sideways, an exact fit; for 768×1000 no size
        // fits, and 1000/768 ≈ 1.30 is nearest 1600/1200 ≈ 1.33 rather than 1.78; with no sizes
        // the result is null.
        assertEquals(Size(1920, 1080), getCloselyPreSize(true, 1080, 1920, sizes))
        assertEquals(Size(1600, 1200), getCloselyPreSize(true, 768, 1000, sizes))
        assertNull(getCloselyPreSize(true, 1080, 1920, emptyList()))
    }
}
