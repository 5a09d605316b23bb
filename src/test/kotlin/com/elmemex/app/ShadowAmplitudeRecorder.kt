package com.elmemex.app

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Robolectric's MediaRecorder, with the peak amplitudes a test feeds it (0 once they run out)
 * and, when a test asks, a stop() that fails.
 */
@Implements(MediaRecorder::class)
class ShadowAmplitudeRecorder : ShadowMediaRecorder() {

    @Implementation
    protected fun getMaxAmplitude(): Int = amplitudes.poll() ?: 0

    /** Once stopFails is set, the next stop() throws, as a device's does before any data. */
    @Implementation
    override fun stop() {
        if (!stopFails) return super.stop()
        stopFails = false
        failedStop = this
        throw RuntimeException("stop failed.")
    }

    companion object {
        val amplitudes = ConcurrentLinkedQueue<Int>()
        @Volatile var stopFails = false
        var failedStop: ShadowAmplitudeRecorder? = null
    }
}
