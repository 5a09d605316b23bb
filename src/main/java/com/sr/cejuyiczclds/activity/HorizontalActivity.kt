package com.sr.cejuyiczclds.activity

import android.hardware.SensorEvent
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.tiltDeg
import kotlinx.android.synthetic.main.activity_horizontal_cjy.*
import kotlin.math.hypot

/** Level: the tilt of the screen's x and y axes from horizontal, in degrees and as a bubble. */
class HorizontalActivity : SensorActivity() {

    override fun getLayoutId() = R.layout.activity_horizontal_cjy

    override fun initView() = setContentText(R.string.tools_level)

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val tiltX = tiltDeg(x, hypot(y, z))
        val tiltY = tiltDeg(y, hypot(x, z))
        bubbleView.setTilt(tiltX, tiltY)
        tiltTv.text = getString(R.string.tools_tilt_xy, tiltX, tiltY)
    }
}
