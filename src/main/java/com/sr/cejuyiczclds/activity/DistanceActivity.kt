package com.sr.cejuyiczclds.activity

import android.hardware.SensorEvent
import android.hardware.camera2.CameraCharacteristics
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.CameraPreview
import com.sr.cejuyiczclds.utils.groundDistance
import com.sr.cejuyiczclds.utils.tiltDeg
import kotlinx.android.synthetic.main.activity_distance_cjy.*
import kotlin.math.hypot

/**
 * Distance meter: aim the centre mark of the back-camera preview at the foot of the target; the
 * distance is the phone's height x tan(the camera's tilt from straight down).
 */
class DistanceActivity : SensorActivity() {

    companion object {
        /** Phone height above the ground in metres until the user sets another. */
        const val DEFAULT_HEIGHT = 1.5f
    }

    override fun getLayoutId() = R.layout.activity_distance_cjy

    override fun initView() {
        setContentText(R.string.tools_distance)
        heightEt.setText(DEFAULT_HEIGHT.toString())
        CameraPreview(this, textureView, CameraCharacteristics.LENS_FACING_BACK)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // The back camera looks along -z, so it points straight down when gravity is all on z.
        val tilt = tiltDeg(hypot(x, y), z)
        val distance = groundDistance(heightEt.text.toString().toFloatOrNull() ?: DEFAULT_HEIGHT, tilt)
        val shown = if (distance.isFinite()) "%.2f".format(distance) else getString(R.string.tools_far)
        distanceTv.text = getString(R.string.tools_distance_reading, tilt, shown)
    }
}
