package com.sr.cejuyiczclds.utils

import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.tan

/** Millimetres in an inch. */
const val MM_PER_INCH = 25.4f

/** Screen length in cm of [px] pixels at [dpi] pixels per inch. */
fun pxToCm(px: Float, dpi: Float) = px / dpi * MM_PER_INCH / 10

/** Angle in degrees whose tangent is [opposite] / [adjacent]. */
fun tiltDeg(opposite: Float, adjacent: Float) =
    Math.toDegrees(atan2(opposite, adjacent).toDouble()).toFloat()

/**
 * Compass heading in degrees clockwise from north (0 until 360) from the accelerometer's
 * [gravity] and the magnetic sensor's [geomagnetic] readings; null when they give no rotation.
 */
fun heading(gravity: FloatArray, geomagnetic: FloatArray): Float? {
    val rotation = FloatArray(9)
    if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return null
    val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
    return (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360) % 360
}

/** Index of [heading]'s word in R.array.tools_directions (北, 东北, ...), each word 45° wide. */
fun directionIndex(heading: Float) = ((heading % 360 + 360 + 22.5f) % 360 / 45).toInt()

/**
 * Ground distance in metres to the point the camera aims at, the phone held [height] metres up
 * and its camera [tilt] degrees from straight down: height x tan(tilt); infinite from 90°.
 */
fun groundDistance(height: Float, tilt: Float) =
    if (tilt >= 90) Float.POSITIVE_INFINITY else height * tan(Math.toRadians(tilt.toDouble())).toFloat()

/** Signed turn in degrees (-180 until 180) from direction [from] to direction [to]. */
fun turn(from: Float, to: Float) = ((to - from) % 360 + 540) % 360 - 180

/** Angle in degrees (0..180) between directions [a] and [b]. */
fun angleBetween(a: Float, b: Float) = abs(turn(a, b))
