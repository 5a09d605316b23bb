/*
 * An animator such as WaveHelper sets waveShiftRatio, and its setter redraws the view. Each draw
 * clips to a circle inside the border and fills the back wave, shifted by half a wavelength. It
 * then fills the front wave over the back one and finally strokes the border ring outside the
 * clip.
 */
package com.ixravo.module_decibel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * A round view holding two sine waves, half a wave apart, that move sideways with waveShiftRatio.
 */
class WaveViewDouble @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : View(context, attributeSet) {

    /** 0 to 1: how far the waves have moved through one wave length. */
    var waveShiftRatio = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val frontPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B30090FF") }
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#660090FF") }
    private val clip = Path()
    private val wave = Path()

    fun setBorder(width: Int, color: Int) {
        borderPaint.strokeWidth = width.toFloat()
        borderPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = min(width, height) / 2f
        // The clip stops a full stroke width inside the edge, while the border is stroked centred
        // half a width in, so the waves end exactly where the ring begins.
        val inner = radius - borderPaint.strokeWidth
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, inner, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        drawWave(canvas, waveShiftRatio + 0.5f, backPaint)
        drawWave(canvas, waveShiftRatio, frontPaint)
        canvas.restore()
        canvas.drawCircle(width / 2f, height / 2f, radius - borderPaint.strokeWidth / 2, borderPaint)
    }

    private fun drawWave(canvas: Canvas, shift: Float, paint: Paint) {
        // One full sine period spans the width around the vertical middle, with an amplitude of 5%
        // of the height; e.g. at height 200 the wave swings between y 90 and 110.
        val amplitude = height * 0.05f
        val level = height * 0.5f
        wave.reset()
        // Points are placed every 4 px, and the path starts and ends at the bottom corners, so the
        // closed shape fills everything below the curve.
        wave.moveTo(0f, height.toFloat())
        for (x in 0..width step 4) {
            val angle = 2 * PI * (x.toFloat() / width + shift)
            wave.lineTo(x.toFloat(), level + amplitude * sin(angle).toFloat())
        }
        wave.lineTo(width.toFloat(), height.toFloat())
        wave.close()
        canvas.drawPath(wave, paint)
    }
}
