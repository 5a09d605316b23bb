package com.ixravo.module_decibel.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

/**
 * Moves the waves of a WaveViewDouble, one wave length a second, until cancelled.
 */
class WaveHelper(waveView: WaveViewDouble) {

    private val animator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f).apply {
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
        interpolator = LinearInterpolator()
    }

    val isStart: Boolean
        get() = animator.isStarted

    fun start() {
        animator.start()
    }

    fun cancel() {
        animator.cancel()
    }
}
