/*
 * Subclasses choose sensors by overriding sensorTypes and handle readings in onSensorChanged. This
 * activity registers itself for each available type on resume and unregisters from all of them on
 * pause.
 */
package com.sr.cejuyiczclds.activity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.elmemex.base_library.baseclass.BaseActivity

/** A tool screen fed by the sensors of [sensorTypes] (the accelerometer by default) while resumed. */
abstract class SensorActivity : BaseActivity(), SensorEventListener {

    protected open val sensorTypes = intArrayOf(Sensor.TYPE_ACCELEROMETER)

    private val sensorManager by lazy { getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    override fun onResume() {
        super.onResume()
        for (type in sensorTypes) {
            // A type the device lacks is skipped, so the screen just gets no readings from it.
            sensorManager.getDefaultSensor(type)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    override fun onPause() {
        sensorManager.unregisterListener(this)
        super.onPause()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun initListener() {}
}
