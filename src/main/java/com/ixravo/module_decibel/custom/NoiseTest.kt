/*
 * Records microphone audio to the given file as 3GPP with AMR-NB and reads sound levels from the
 * recorder's peak amplitude. startRecording must succeed before getDecibel returns a number.
 * stopRecording releases and clears the recorder, so getDecibel returns null again until the next
 * start.
 */
package com.ixravo.module_decibel.custom

import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.util.Log

import java.io.File

import kotlin.math.log10

/**
 * 需要添加录音权限
 */
class NoiseTest(val file: File) {
    private var mediaRecorder: MediaRecorder? = null
    private val recordingFile: String by lazy { file.absolutePath }

    fun getDecibel(): Float? {
        try {
            val amplitude = mediaRecorder?.maxAmplitude
            return if (amplitude != null) {
                // Converts peak amplitude to decibels as 20·log10(amplitude), e.g. 1000 gives 60;
                // an amplitude of 0 gives negative infinity.
                20 * log10(amplitude.toDouble()).toFloat()
            } else null
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return null
    }

    @SuppressLint("MissingPermission")
    fun startRecording(): Boolean {
        return try {
            mediaRecorder = MediaRecorder().apply {
                // Held at once, so the catch below releases it when prepare or start throws.
                mediaRecorder = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(recordingFile)
                prepare()
                start()
            }
            Log.e("录音", "开始录音")
            true
        } catch (e: Exception) {
            // Frees a recorder that failed partway and sets it to null, so later calls see no
            // recorder.
            mediaRecorder?.reset()
            mediaRecorder?.release()
            mediaRecorder = null
            e.printStackTrace()
            false
        }
    }

    fun stopRecording() {
        // Returns at once when nothing is recording.
        if (mediaRecorder == null) {
            return
        }
        Log.e("录音", "停止录音")
        try {
            // stop can throw, for example when no audio was captured; catching it lets release
            // still run.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaRecorder?.release()
        mediaRecorder = null
    }
}
