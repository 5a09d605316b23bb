package com.elmemex.app

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Robolectric's MediaRecorder, with the peak amplitudes a test feeds it; 0 once they run out.
 */
@Implements(MediaRecorder::class)
class ShadowAmplitudeRecorder : ShadowMediaRecorder() {

    @Implementation
    protected fun getMaxAmplitude(): Int = amplitudes.poll() ?: 0

    companion object {
        val amplitudes = ConcurrentLinkedQueue<Int>()
    }
}
