/*
 * Wraps MediaRecorder to record microphone audio as AMR narrowband in a 3GP container to the given
 * file, and exposes the peak amplitude for metering. startRecording builds a fresh recorder on
 * each call and reports success as a boolean. deleteRecordingFile stops and releases that recorder
 * before removing the file. isRecording decides whether stop() is called.
 */
package com.sr.cejuyiczclds.custom

import android.media.MediaRecorder
import android.util.Log
import java.io.File

class MyRecorder(private val file: File) {

    private val recordingFile by lazy { file.absolutePath }
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false

    val maxAmplitude: Int
        get() {
            // The return inside apply hands back the recorder's own reading. When there is no
            // recorder or the read throws, the getter yields 5 instead of an error.
            return try {
                mediaRecorder?.apply {
                    return maxAmplitude
                }
                5
            } catch (e: Exception) {
                5
            }
        }

    fun startRecording(): Boolean {
        return try {
            mediaRecorder = MediaRecorder()
            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(recordingFile)
                prepare()
                start()
            }
            isRecording = true
            Log.e("录音", "开始录音")
            true
        } catch (e: Exception) {
            // On failure the partly configured recorder is reset and released so it does not keep
            // holding the microphone.
            mediaRecorder?.apply {
                reset()
                release()
            }
            isRecording = false
            e.printStackTrace()
            false
        }
    }

    fun stopRecording() {
        mediaRecorder?.apply {
            try {
                if (isRecording) {
                    Log.e("录音", "停止录音")
                    stop()
                    release()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // stop() throws when nothing was recorded yet; the recorder is released all the same.
                release()
            }
            // The flag is cleared even after a failed stop, so a later call does not try to stop
            // the released recorder again.
            isRecording = false
        }
    }

    fun deleteRecordingFile() {
        Log.e("录音", "删除录音")
        stopRecording()
        file.delete()
    }

}
