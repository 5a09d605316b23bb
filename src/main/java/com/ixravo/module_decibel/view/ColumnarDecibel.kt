/*
 * Draws a scrolling bar chart of decibel readings, with the newest at the right edge. addDecibel
 * appends to a list capped at the number of bars that fit and asks for a redraw. onSizeChanged
 * derives that cap and the pixels per decibel. onDraw paints five guide lines, then one rounded
 * bar per reading, centred vertically.
 */
package com.ixravo.module_decibel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.ixravo.module_decibel.R
import com.elmemex.base_library.utils.BaseConstant

import java.util.LinkedList

/**
 * 柱状分贝视图
 */
class ColumnarDecibel(context: Context, attributeSet: AttributeSet?, defStyle: Int) : View(context, attributeSet, defStyle) {

    private val decibelLinkList = LinkedList<Float>()

    private val backgroundPaint = Paint().apply {
        color = ContextCompat.getColor(BaseConstant.application, R.color.columnarDecibelLineColor)
        strokeWidth = 1f
    }

    private val rectPaint = Paint().apply {
        color = ContextCompat.getColor(BaseConstant.application, R.color.columnarDecibelRectColor)
    }

    private var decibelLinkListMaxSize = 0

    private var unitHighDecibel = 0f

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)


    /**
     * 添加分贝
     */
    fun addDecibel(decibel: Float) {
        // Sliding window: the oldest reading is dropped once the window is full, one per call.
        // Before the first layout the window has no size and the list may be empty.
        if (decibelLinkList.size >= decibelLinkListMaxSize) {
            decibelLinkList.pollFirst()
        }
        decibelLinkList.addLast(decibel)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // At density 2, a bar is 8px plus a 1.4px gap, or 9.4px in all, so a 470px-wide view holds
        // 50 readings; a 300px height gives 2px per decibel.
        decibelLinkListMaxSize = (w / (COLUMNAR_WIDTH + COLUMNAR_WIDTH_INTERVAL)).toInt()
        unitHighDecibel = h / MAX_DECIBEL
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) {
            return
        }
        drawBackground(canvas)
        drawDecibel(canvas)
    }

    private fun drawDecibel(canvas: Canvas) {
        val widthDecibel = decibelLinkList.size * (COLUMNAR_WIDTH + COLUMNAR_WIDTH_INTERVAL)
        // With 10 readings, the first bar starts 94px from the right edge, so a partly filled
        // chart grows leftward.
        var left = width - widthDecibel
        decibelLinkList.forEach { decibel ->
            val top = (height.toFloat() - decibel * unitHighDecibel) / 2
            canvas.drawRoundRect(left, top, left + COLUMNAR_WIDTH, top + decibel * unitHighDecibel, COLUMNAR_WIDTH / 2, COLUMNAR_WIDTH / 2, rectPaint)
            left += COLUMNAR_WIDTH + COLUMNAR_WIDTH_INTERVAL
        }
    }

    private fun drawBackground(canvas: Canvas) {
        //画5条线
        canvas.drawLine(0f, 0f, width.toFloat(), 0f, backgroundPaint)
        canvas.drawLine(0f, height * 0.25f, width.toFloat(), height * 0.25f, backgroundPaint)
        canvas.drawLine(0f, height * 0.5f, width.toFloat(), height * 0.5f, backgroundPaint)
        canvas.drawLine(0f, height * 0.75f, width.toFloat(), height * 0.75f, backgroundPaint)
        // Raised by the stroke width so the line is drawn inside the view rather than at y equal
        // to height.
        canvas.drawLine(0f, height * 1f - backgroundPaint.strokeWidth, width.toFloat(), height * 1f - backgroundPaint.strokeWidth, backgroundPaint)

    }


    companion object {
        /**
         * Computed once when the class loads, so BaseConstant.application must be set by then.
         */
        private val UNIT_DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, BaseConstant.application.resources.displayMetrics)
        private val COLUMNAR_WIDTH = 4 * UNIT_DP
        private val COLUMNAR_WIDTH_INTERVAL = UNIT_DP * 0.7f
        private const val MAX_DECIBEL = 150f
    }
}
