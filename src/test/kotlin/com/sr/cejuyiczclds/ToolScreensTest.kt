/*
 * Robolectric tests check the measuring tools by feeding them sensor readings, touches and camera
 * lists, then reading their text views or view fields. Before each test an accelerometer and a
 * magnetic sensor are added to the SensorManager shadow; send needs them because it looks each
 * sensor up with getDefaultSensor before delivering the event to the registered listeners. Inputs
 * are chosen so the trigonometry comes out round, such as equal axis readings for a 45° tilt.
 */
package com.sr.cejuyiczclds

import android.Manifest
import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.TextureView
import android.widget.EditText
import android.widget.TextView
import com.sr.cejuyiczclds.activity.*
import com.sr.cejuyiczclds.custom.ProtractorView
import com.sr.cejuyiczclds.custom.RulerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)

    /**
     * The sensors are added before any activity starts, so a screen that registers for them during
     * setup finds them.
     */
    @Before
    fun addSensors() = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        .forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }

    private fun send(type: Int, vararg values: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values).build()
    )

    private fun <A : Activity> start(c: Class<A>) = Robolectric.buildActivity(c).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * One pointer event at time 0 with no meta state; x and y are in the view's own coordinates
     * because the event goes straight to that view.
     */
    private fun touch(view: android.view.View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    @Config(qualifiers = "xhdpi")
    fun rulerReadsTouchInCm() {
        val ruler = start(RulerActivity2::class.java).findViewById<RulerView>(R.id.rulerView)
        // At xhdpi the screen has 320 dpi, so a touch 320 px down the view is one inch, which is
        // 2.54 cm.
        touch(ruler, MotionEvent.ACTION_DOWN, 10f, 320f)
        assertEquals(2.54f, ruler.cm, 0.001f)
    }

    @Test
    fun compassShowsHeadingAndLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is set as the GPS provider's last known location, and the compass is expected to
        // print it to five decimals.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.5; longitude = 121.25 })
        val compass = start(CompassActivity::class.java)
        // Gravity along z alone means the phone lies flat, so the heading depends only on the
        // magnetic x and y readings.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f) // north on the phone's left: facing east
        assertEquals("90° 东", compass.text(R.id.headingTv))
        assertEquals("纬度 31.50000\n经度 121.25000", compass.text(R.id.locationTv))
    }

    @Test
    fun levelShowsTilt() {
        val level = start(HorizontalActivity::class.java)
        // Equal x and z readings tilt the X axis by 45°; a zero y leaves Y at 0.
        send(Sensor.TYPE_ACCELEROMETER, 1f, 0f, 1f)
        assertEquals("X 45.0°, Y 0.0°", level.text(R.id.tiltTv))
    }

    @Test
    fun distanceFromTiltAndHeight() {
        val meter = start(DistanceActivity::class.java)
        meter.findViewById<EditText>(R.id.heightEt).setText("2")
        // Equal y and z give a 45° tilt, and since tan 45° is 1 the expected distance equals the 2
        // m height.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 1f, 1f)
        assertEquals("倾角 45.0°\n距离 2.00 米", meter.text(R.id.distanceTv))
    }

    @Test
    fun protractorMeasuresDraggedArms() {
        val p = start(CycleRulerActivity::class.java).findViewById<ProtractorView>(R.id.protractorView)
        val cx = p.width / 2f
        val cy = p.height / 2f
        // Presses 10 px below the 0° axis (about 5.7°), drags that arm to 45° with y growing
        // downwards, then takes the arm at -90° round to 180°; the angle between 45° and 180° is
        // 135°.
        touch(p, MotionEvent.ACTION_DOWN, cx + 100, cy + 10) // the arm at 0°
        touch(p, MotionEvent.ACTION_MOVE, cx + 100, cy + 100) // to 45°
        touch(p, MotionEvent.ACTION_DOWN, cx, cy - 100) // the arm at -90°
        touch(p, MotionEvent.ACTION_MOVE, cx - 100, cy) // to 180°
        assertEquals(135f, p.angle, 0.01f)
    }

    @Test
    fun pictureCheckShowsTilt() {
        val check = start(HandleActivity::class.java)
        // Equal x and y magnitudes with no z give a 45° tilt.
        send(Sensor.TYPE_ACCELEROMETER, -1f, 1f, 0f)
        assertEquals("45.0°", check.text(R.id.tiltTv))
    }

    @Test
    fun mirrorOpensFrontCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Camera 0 faces back and camera 1 faces front, so the expected id 1 shows that the front
        // camera was chosen.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { i, f ->
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, f)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("$i", c)
        }
        val mirror = start(MirrorActivity::class.java)
        // The test calls the surface listener itself with a 1×1 size, then idles the main looper
        // so the work that opening the camera queued there runs before the check.
        mirror.findViewById<TextureView>(R.id.textureView).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", mirror.preview.device?.id)
    }
}
