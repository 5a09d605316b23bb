package com.sr.cejuyiczclds.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.MM_PER_INCH
import com.sr.cejuyiczclds.utils.angleBetween
import com.sr.cejuyiczclds.utils.pxToCm
import com.sr.cejuyiczclds.utils.tiltDeg
import com.sr.cejuyiczclds.utils.turn
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** White paint, shadowed to show over bright previews, for the tool views' lines and centred text. */
private fun View.toolPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    strokeWidth = 2 * resources.displayMetrics.density
    setShadowLayer(strokeWidth, 0f, 0f, Color.BLACK)
    textSize = 18 * resources.displayMetrics.scaledDensity
    textAlign = Paint.Align.CENTER
}

/**
 * Screen ruler from the top edge down: a tick every millimetre at the screen's real vertical
 * density, longer at 5 mm, numbered at each cm. A touch sets a line showing its distance in cm.
 */
class RulerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = toolPaint()
    private val ydpi = resources.displayMetrics.ydpi
    private val pxPerMm = ydpi / MM_PER_INCH
    private var touchY = -1f

    /** Distance of the touch line from zero, in cm. */
    var cm = 0f
        private set

    override fun onDraw(canvas: Canvas) {
        var mm = 0
        while (mm * pxPerMm <= height) {
            val y = mm * pxPerMm
            canvas.drawLine(0f, y, pxPerMm * if (mm % 10 == 0) 6f else if (mm % 5 == 0) 4.5f else 3f, y, paint)
            if (mm % 10 == 0) canvas.drawText("${mm / 10}", pxPerMm * 9, max(y + paint.textSize / 3, paint.textSize), paint)
            mm++
        }
        if (touchY < 0) return
        canvas.drawLine(0f, touchY, width.toFloat(), touchY, paint)
        canvas.drawText(context.getString(R.string.tools_cm, cm), width / 2f, touchY - paint.textSize / 2, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchY = event.y.coerceAtLeast(0f)
        cm = pxToCm(touchY, ydpi)
        invalidate()
        return true
    }
}

/** Compass dial turned by [heading] so that its 北 points north; the fixed mark on top reads it. */
class CompassDialView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = toolPaint()
    private val words = resources.getStringArray(R.array.tools_directions)

    /** Heading in degrees clockwise from north. */
    var heading = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy) * 0.8f
        canvas.drawLine(cx, cy - r - paint.textSize, cx, cy - r, paint)
        canvas.rotate(-heading, cx, cy)
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.FILL
        for (deg in 0 until 360 step 15) {
            canvas.drawLine(cx, cy - r, cx, cy - r + paint.textSize / if (deg % 45 == 0) 1 else 2, paint)
            if (deg % 45 == 0) canvas.drawText(words[deg / 45], cx, cy - r + paint.textSize * 2.2f, paint)
            canvas.rotate(15f, cx, cy)
        }
    }
}

/** Level bubble: centred when flat, moving toward the raised side, at the rim from 45° of tilt. */
class BubbleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = toolPaint()
    private var dx = 0f
    private var dy = 0f

    /** Places the bubble for the tilts in degrees of the screen's x (right) and y (up) axes. */
    fun setTilt(x: Float, y: Float) {
        val scale = max(1f, hypot(x, y) / 45)
        dx = x / 45 / scale
        dy = -y / 45 / scale
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy) * 0.9f
        val b = r / 6
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(cx, cy, r, paint)
        canvas.drawCircle(cx, cy, b * 1.2f, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx + dx * (r - b), cy + dy * (r - b), b, paint)
    }
}

/** A line through the centre kept level: drawn turned back by the screen's [angle] in degrees. */
class LevelLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = toolPaint()

    /** Clockwise turn of the screen from upright, in degrees. */
    var angle = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-angle, width / 2f, height / 2f)
        canvas.drawLine(-width.toFloat(), height / 2f, 2f * width, height / 2f, paint)
    }
}

/**
 * Protractor: two arms from the centre, a touch drags the arm nearest to it; [angle] is the angle
 * between them. Directions are screen degrees clockwise from the right.
 */
class ProtractorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = toolPaint()
    private val arms = floatArrayOf(0f, -90f)
    private var dragged = 0

    /** Angle between the arms in degrees, 0..180. */
    var angle = 90f
        private set

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val direction = tiltDeg(event.y - height / 2f, event.x - width / 2f)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            dragged = if (angleBetween(direction, arms[0]) <= angleBetween(direction, arms[1])) 0 else 1
        }
        arms[dragged] = direction
        angle = angleBetween(arms[0], arms[1])
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy) * 0.9f
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(cx, cy, r, paint)
        val arc = r / 4
        canvas.drawArc(RectF(cx - arc, cy - arc, cx + arc, cy + arc), arms[0], turn(arms[0], arms[1]), false, paint)
        paint.style = Paint.Style.FILL
        for (i in 0 until 36) {
            canvas.drawLine(cx + r, cy, cx + r * if (i % 9 == 0) 0.88f else 0.94f, cy, paint)
            canvas.rotate(10f, cx, cy)
        }
        for (arm in arms) {
            val rad = Math.toRadians(arm.toDouble())
            canvas.drawLine(cx, cy, cx + r * cos(rad).toFloat(), cy + r * sin(rad).toFloat(), paint)
        }
        canvas.drawText(context.getString(R.string.tools_degrees, angle), cx, cy - arc - paint.textSize, paint)
    }
}
