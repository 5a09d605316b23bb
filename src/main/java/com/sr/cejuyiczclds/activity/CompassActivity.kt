package com.sr.cejuyiczclds.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.directionIndex
import com.sr.cejuyiczclds.utils.heading
import kotlinx.android.synthetic.main.activity_compass_cjy.*

/**
 * Compass: the heading from the accelerometer and magnetic sensors turns the dial and shows in
 * degrees with its direction word; with location permission the last known position shows too.
 */
class CompassActivity : SensorActivity() {

    override val sensorTypes = intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    override fun getLayoutId() = R.layout.activity_compass_cjy

    override fun initView() = setContentText(R.string.tools_compass)

    override fun onResume() {
        super.onResume()
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissions.none { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) return
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS may be refused with only the coarse permission; the network fix then answers.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstNotNullOfOrNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            ?.let { locationTv.text = getString(R.string.tools_lat_lng, it.latitude, it.longitude) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone()
        else geomagnetic = event.values.clone()
        val heading = heading(gravity ?: return, geomagnetic ?: return) ?: return
        compassDial.heading = heading
        val word = resources.getStringArray(R.array.tools_directions)[directionIndex(heading)]
        headingTv.text = getString(R.string.tools_heading, heading, word)
    }
}
