/*
 * Turns the microphone's peak amplitude into a decibel reading shown as text and on a gauge.
 * initView empties a temp file in cache, hands it to MyRecorder and shows the ads. onResume starts
 * recording and, if that works, runs a loop that reads the amplitude, converts it and posts the
 * new values to the screen. onPause ends the loop and deletes the recording, and onDestroy frees
 * the ads. The recorder is lateinit, so initView must set it before onResume reads it.
 */
package com.sr.cejuyiczclds.activity

import android.util.Log
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.Decibel
import com.sr.cejuyiczclds.custom.MyRecorder
import java.io.File
import kotlin.math.log10
import kotlinx.android.synthetic.main.activity_sound_cjy.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 分贝仪
 */
class SoundActivity : BaseActivity() {

    private lateinit var recorder: MyRecorder
    private var adController: AdController? = null
    override fun isActionBar() = true

    override fun getLayoutId(): Int = R.layout.activity_sound_cjy

    override fun initView() {
        // The app's own cache stands in when external storage is unavailable.
        val cache = externalCacheDir?.takeIf { it.exists() } ?: cacheDir
        setContentText(R.string.decibelMeter)
        // Deleting and recreating the file gives each run an empty output file under the same
        // name.
        val file = File(cache, "temp.amr")
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        recorder = MyRecorder(file)

        adController = AdController.Builder(this, "decibel_meter")
            .setContainer(frameLayout)
            .setBannerContainer(bannerAd)
            .create()
        adController?.show()
    }

    override fun initListener() {
    }

    private var isPolling = true
    private var polling: Job? = null
    override fun onResume() {
        super.onResume()
        Log.e(javaClass.simpleName, "onResume")
        if (recorder.startRecording()) {
            Log.e(javaClass.simpleName, "startRecording")
            isPolling = true
            try {
                // Polls the recorder and redraws about every 100 ms until onPause clears isPolling
                // and cancels the loop, so a quick resume can't leave an old loop running.
                polling = GlobalScope.launch {
                    while (isPolling) {
                        val maxAmplitude = recorder.maxAmplitude
                        // Zero is skipped because log10(0) is negative infinity, and MediaRecorder
                        // reports 0 on its first read after start. In that case Decibel.level
                        // keeps its previous value. Example: an amplitude of 1000 gives 20 × 3 =
                        // 60 dB, and the fallback 5 gives about 13.98, shown as 13.
                        if (maxAmplitude in 1..1000000) {
                            Decibel.level = 20 * log10(maxAmplitude.toDouble()).toFloat()
                        }
                        // Views may only change on the main thread, so the coroutine posts the
                        // text and gauge updates there.
                        runOnUiThread {
                            dbTv.text = String.format(
                                getString(R.string.decibel),
                                Decibel.level.toInt().toString()
                            )
                            dbView3.setDegree(Decibel.level.toInt())
                        }
                        delay(100)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        isPolling = false
        polling?.cancel()
        // Stopping and releasing the recorder frees the microphone while the screen is hidden, and
        // onResume builds a new MediaRecorder.
        recorder.deleteRecordingFile()
        super.onPause()
    }

    override fun onDestroy() {
        adController?.destroy()
        recorder.deleteRecordingFile()
        super.onDestroy()
    }
}
