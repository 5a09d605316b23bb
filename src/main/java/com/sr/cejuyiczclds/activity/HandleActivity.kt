package com.sr.cejuyiczclds.activity

import android.hardware.SensorEvent
import android.hardware.camera2.CameraCharacteristics
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.CameraPreview
import com.sr.cejuyiczclds.utils.tiltDeg
import kotlinx.android.synthetic.main.activity_handle_cjy.*

/**
 * Picture-hanging check: over the back-camera preview of the wall, a line stays level with
 * gravity, and the phone's clockwise turn from upright shows in degrees.
 */
class HandleActivity : SensorActivity() {

    override fun getLayoutId() = R.layout.activity_handle_cjy

    override fun initView() {
        setContentText(R.string.tools_picture)
        CameraPreview(this, textureView, CameraCharacteristics.LENS_FACING_BACK)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val tilt = tiltDeg(-event.values[0], event.values[1])
        levelLine.angle = tilt
        tiltTv.text = getString(R.string.tools_degrees, tilt)
    }
}
