package com.sr.cejuyiczclds.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A dial from 0 to 120 dB over 270 degrees, with a tick every 10 dB and a needle at the level.
 */
class DialView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : View(context, attributeSet) {

    var degree = 0
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 4f
        textAlign = Paint.Align.CENTER
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xFF, 0x6D, 0x00)
        strokeWidth = 8f
    }

    /** Sets the level in dB, kept within the dial's 0 to 120. */
    fun setDegree(decibel: Int) {
        degree = decibel.coerceIn(0, MAX_DECIBEL)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f * 0.9f
        paint.textSize = radius / 8
        for (db in 0..MAX_DECIBEL step 10) {
            canvas.save()
            canvas.rotate(angleOf(db), cx, cy)
            canvas.drawLine(cx, cy - radius, cx, cy - radius * 0.88f, paint)
            canvas.drawText(db.toString(), cx, cy - radius * 0.7f, paint)
            canvas.restore()
        }
        canvas.save()
        canvas.rotate(angleOf(degree), cx, cy)
        canvas.drawLine(cx, cy, cx, cy - radius * 0.8f, needlePaint)
        canvas.restore()
    }

    /** Clockwise from straight up: 0 dB at -135 degrees, 120 dB at 135. */
    private fun angleOf(decibel: Int) = -135f + 270f * decibel / MAX_DECIBEL

    companion object {
        private const val MAX_DECIBEL = 120
    }
}
