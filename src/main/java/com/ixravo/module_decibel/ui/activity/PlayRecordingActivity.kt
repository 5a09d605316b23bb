/*
 * Plays one recording handed in as a DecibelInfo extra and shows its length, average decibel and
 * remark. initView sets the MediaPlayer's data source and starts async preparation; onPrepared
 * then sets the flag that lets the play button work. While playing, a Timer ticks once a second to
 * move the seek bar and the elapsed time. onCompletion and onError stop that timer and reset the
 * controls. onDestroy releases the player unless onError already has.
 */
package com.ixravo.module_decibel.ui.activity

import android.media.MediaPlayer
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import kotlinx.android.synthetic.main.activity_play_recording.*
import java.io.IOException
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

/**
 * 播放录音页
 */
class PlayRecordingActivity :BaseActivity(), MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

    /**
     * Built only when the extra is present, and destroyed in onDestroy.
     */
    private var adController: AdController? = null
    private var decibelInfo: DecibelInfo? =null
    private var timer: Timer? = null
    /**
     * One player for the activity's whole life. It is never recreated, so once onError releases
     * it, playback stays refused.
     */
    private var mediaPlayer = MediaPlayer()
    /**
     * Set only by onPrepared and cleared by onError; it gates both the play button and the stop()
     * call in onDestroy.
     */
    private var isPrepared = false
    // set once onError has already released the player
    private var isReleased = false
    /**
     * Two minimum integer digits pad the time parts, so 5 shows as "05". One fraction digit is
     * kept for the average, so 63.47 shows as "63.5".
     */
    private val numberFormat : NumberFormat = NumberFormat.getInstance().apply {
        minimumIntegerDigits = 2
        maximumFractionDigits = 1
    }

    override fun getLayoutId() = R.layout.activity_play_recording

    override fun initView() {
        setContentText("播放录音")
        // The safe cast leaves null for a missing or wrong-typed extra. The whole block is then
        // skipped, with no source, listeners or ad, and the play button only toasts a failure.
        decibelInfo = intent?.getSerializableExtra(DECIBEL_INFO) as? DecibelInfo
        decibelInfo?.let {
            // Rounds milliseconds to the nearest second: 125600 ms gives 126 s, which is 2 min 6
            // s, shown as "02:06".
            val seconds = (it.duration + 500) / 1000
            val playEndS = seconds % 60
            val playEndM = seconds / 60
            playEnd.text = numberFormat.format(playEndM) + ":" + numberFormat.format(playEndS)
            try {
                mediaPlayer.setDataSource(it.filePath)
                mediaPlayer.prepareAsync()
            } catch (e: IOException) {
                // The recording was deleted or can't be read: told like any other load failure.
                toast("加载失败")
            }
            decibelValue.text = numberFormat.format(it.avgDecibel)
            remarks.text = it.remark
            mediaPlayer.setOnCompletionListener(this)
            mediaPlayer.setOnPreparedListener(this)
            mediaPlayer.setOnErrorListener(this)
            // Consuming every touch makes the seek bar display-only, so the user cannot seek.
            seekBar.setOnTouchListener { _, _ -> true }
            adController = AdController.Builder(this, "playback_recording_page")
                .setContainer(frameLayoutAd)
                .setBannerContainer(bannerAd)
                .create()
            adController?.show()
        }
    }

    companion object{
        const val DECIBEL_INFO = "decibel_info"
    }

    override fun isActionBar() = true

    override fun initListener() {
        // The button's selected state stands for playing, so a tap while selected pauses and
        // otherwise plays.
        playButton.setOnClickListener {
            if (!isPrepared) {
                toast("播放失败")
            }else {
                if (it.isSelected) {
                    pause()
                    it.isSelected = false
                } else {
                    play()
                    it.isSelected = true
                }
            }
        }
    }

    /**
     * Runs only when the button is unselected, by which point pause or onCompletion has cancelled
     * any earlier timer, so only one timer ticks at a time.
     */
    private fun play() {
        mediaPlayer.start()
        timer = Timer().apply {
            val task = object: TimerTask() {
                override fun run() {
                    runOnUiThread {
                        try {
                            // The timer runs on its own thread, hence runOnUiThread. Progress is
                            // position over duration as a percent, so 30000 of 120000 ms gives 25.
                            seekBar.progress =
                                (mediaPlayer.currentPosition.toFloat() / mediaPlayer.duration * 100).toInt()
                            val seconds = (mediaPlayer.currentPosition + 500) / 1000
                            val playS = seconds % 60
                            val playM = seconds / 60
                            played.text = numberFormat.format(playM) + ":" + numberFormat.format(playS)
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            schedule(task, 0, 1000)
        }
    }

    /**
     * The timer is cancelled before pausing so no further tick moves the bar.
     */
    private fun pause() {
        timer?.cancel()
        timer = null
        mediaPlayer.pause()
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        // Calling stop or release again on a player that onError already released would fail, and
        // stop() fails on a player that isn't prepared yet.
        if (!isReleased) {
            if (isPrepared) mediaPlayer.stop()
            mediaPlayer.release()
        }
        adController?.destroy()
        super.onDestroy()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // The controls are reset here, as release() drops the listeners; play is then refused as
        // unprepared.
        onCompletion(mp)
        isPrepared = false
        mp?.reset()
        mp?.release()
        // isReleased is only set when the failing player is this activity's own. Returning true
        // marks the error handled, so the framework does not also call onCompletion.
        if (mp === mediaPlayer) isReleased = true
        toast("加载失败")
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        timer?.cancel()
        timer = null
        played.text = playEnd.text
        seekBar.progress = 100
        // Unselecting the button means the next tap goes through play(), which starts the finished
        // player again.
        playButton.isSelected = false
    }

    /**
     * Until this runs, taps on the play button only show a failure toast.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        isPrepared = true
    }

}
