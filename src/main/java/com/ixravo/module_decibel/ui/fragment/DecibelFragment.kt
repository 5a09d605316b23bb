/*
 * Runs a sound-level meter screen in which the start button toggles a recording session, after a
 * dialog and a permission request if record-audio permission is not yet granted. While a session
 * runs, a Timer polls NoiseTest every 100 ms. Each finite reading is posted to the UI thread,
 * where it updates the current value, the column chart and the running minimum, maximum and
 * average. Stopping cancels the timer and the recording, then loads the recorded file with
 * MediaPlayer and, if the average has a description and the clip lasts at least 500 ms, inserts a
 * record through DecibelDBManager. onDestroyView stops any session, and onDestroy cancels the wave
 * animation and the ad controller.
 */
package com.ixravo.module_decibel.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.NoiseTest
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.view.ColumnarDecibel
import com.ixravo.module_decibel.view.WaveHelper
import com.ixravo.module_decibel.view.WaveViewDouble
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.toast
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

import java.io.File
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

class DecibelFragment : BaseFragment() {
    private var adController: AdController? = null
    override fun getLayoutId(): Int = R.layout.fragment_decibel
    private var noiseTest: NoiseTest? = null
    internal lateinit var waveHelper: WaveHelper
    internal var timer: Timer? = null
    /**
     * Every shown value has exactly one fractional digit, so a reading of 45 is shown as "45.0",
     * with the locale's decimal separator.
     */
    internal val numberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 1
    }

    private val dir: File by lazy { BaseConstant.application.filesDir }

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative, and marks "no reading
     * yet". The setter skips it, so a reset leaves the label's old text in place. Labels are
     * written only while the fragment is added.
     */
    private var maxDecibel = Float.MIN_VALUE
        set(value) {
            field = value
            if (isAdded && value != Float.MIN_VALUE) {
                requireView().findViewById<TextView>(R.id.maxDecibelValue).text =
                    numberFormat.format(value)
            }
        }
    /**
     * Float.MAX_VALUE marks "no reading yet", so the first counted reading is always smaller and
     * replaces it.
     */
    private var minDecibel = Float.MAX_VALUE
        set(value) {
            field = value
            if (isAdded && value != Float.MAX_VALUE) {
                requireView().findViewById<TextView>(R.id.minDecibelValue).text =
                    numberFormat.format(value)
            }
        }
    /**
     * The starting value drops out of the average, because the first counted reading multiplies it
     * by zero.
     */
    private var avgDecibel = Float.MIN_VALUE
        set(value) {
            field = value
            if (isAdded && value != Float.MIN_VALUE) {
                requireView().findViewById<TextView>(R.id.averageDecibelValue).text =
                    numberFormat.format(value)
            }
        }

    override fun initView() {
        // waveHelper is lateinit and is set only here, but the button handlers and onDestroy use
        // it. The 11dp border width is converted to pixels and truncated to an Int.
        waveHelper = WaveHelper(requireView().findViewById<WaveViewDouble>(R.id.waveView))
        requireView().findViewById<WaveViewDouble>(R.id.waveView).setBorder(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                11F,
                resources.displayMetrics
            ).toInt(), Color.parseColor("#910090FF")
        )
        // An ad is created only while an activity is attached, and it is destroyed in onDestroy.
        activity?.let {
            adController =
                AdController.Builder(it, "home_page")
                    .setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                    .create()
            adController?.show()
        }
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.aboutDecibel).setOnClickListener {
            showDecibelTips()
        }
        // The button's isSelected flag is the running state: startDecibelTest sets it and
        // stopDecibelTest clears it. Before a start, any leftover timer is stopped so that two
        // timers never poll at once.
        requireView().findViewById<TextView>(R.id.startButton).setOnClickListener {

            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                AlertDialog.Builder(requireContext()).setTitle("提示")
                    .setMessage("分贝仪功能需要录制声音，通过录制的声音分析分贝大小，录制声音需要申请录音机权限，是否允许申请权限？")
                    .setPositiveButton("允许") { _, _ ->
                        XXPermissions.with(this).permission(Permission.RECORD_AUDIO)
                            .request(object : OnPermissionCallback {
                                override fun onGranted(
                                    permissions: MutableList<String>?,
                                    all: Boolean,
                                ) {
                                    // Here `it` is still the clicked button from the outer
                                    // listener, so a grant runs the same toggle as the
                                    // already-granted branch.
                                    if (!it.isSelected) {
                                        if (timer != null) {
                                            stopDecibelTest()
                                        }
                                        if (!waveHelper.isStart) waveHelper.start()
                                        startDecibelTest()
                                    } else {
                                        stopDecibelTest()
                                    }
                                }

                                // On denial nothing happens, and the button stays unselected.
                                override fun onDenied(
                                    permissions: MutableList<String>?,
                                    never: Boolean,
                                ) {
                                }
                            })
                    }.setNegativeButton("不允许") { _, _ -> }.show()

            } else {
                if (!it.isSelected) {
                    if (timer != null) {
                        stopDecibelTest()
                    }
                    if (!waveHelper.isStart) waveHelper.start()
                    startDecibelTest()
                } else {
                    stopDecibelTest()
                }
            }
        }
    }

    /**
     * The dialog can't be cancelled by back or an outside tap, so only the "know" view closes it.
     * The transparent window lets the inflated layout supply its own background.
     */
    private fun showDecibelTips() {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_decibel_tips, null)
        val dialog =
            AlertDialog.Builder(requireContext()).setView(view).setCancelable(false).show()
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        view.findViewById<View>(R.id.know).setOnClickListener {
            dialog.dismiss()
        }
    }

    /** 开始分贝测试*/
    internal fun startDecibelTest() {
        // A new Timer is created for each session. stopDecibelTest cancels it and clears the
        // field.
        timer = Timer()
        requireView().findViewById<TextView>(R.id.startButton).isSelected = true
        requireView().findViewById<TextView>(R.id.startButton).text = "关闭测试"
        //初始化最大值、最小值、平均值
        maxDecibel = Float.MIN_VALUE
        minDecibel = Float.MAX_VALUE
        avgDecibel = Float.MIN_VALUE

        //创建文件
        var fileName = System.currentTimeMillis().toString()
        var file = File(dir, fileName)
        // Name collisions append suffixes cumulatively, so if "T" and "T(1)" both exist, the loop
        // tries "T(1)" and then settles on "T(1)(2)".
        var i = 0
        while (file.exists()) {
            i++
            fileName += "($i)"
            file = File(dir, fileName)
        }
        if (!file.exists()) {
            file.createNewFile()
        }

        noiseTest = NoiseTest(file)
        // The local copy pins this session's NoiseTest for the timer task, even after
        // stopDecibelTest clears the field.
        val noiseTest = noiseTest!!
        // On failure, stopDecibelTest resets the button and cancels the timer before the toast is
        // shown.
        if (!noiseTest.startRecording()) {
            stopDecibelTest()
            toast("录音失败")
            return
        }

        // count is changed only on the UI thread, once per posted finite reading. The first two
        // readings are dropped.
        var count = 0
        // TimerTask.run executes on the Timer's background thread, which is why view work goes
        // through runOnUiThread. The first poll comes after 100 ms, then one every 100 ms.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // A null reading is skipped without posting anything.
                val decibel = noiseTest.getDecibel() ?: return
                Log.i(this@DecibelFragment.javaClass.simpleName, "分贝值：${decibel}")
                //无穷值直接返回
                if (decibel == Float.NEGATIVE_INFINITY || decibel == Float.POSITIVE_INFINITY) {
                    return
                }
                activity?.runOnUiThread {
                    // A reading posted before the test stopped with the view has no view to show in.
                    if (view == null) return@runOnUiThread
                    count++
                    if (count <= 2) return@runOnUiThread

                    requireView().findViewById<TextView>(R.id.currentDecibel)?.apply {
                        text = numberFormat.format(decibel)
                    }
                    requireView().findViewById<ColumnarDecibel>(R.id.decibelAnimation)?.apply {
                        addDecibel(decibel)
                    }
                    if (decibel < minDecibel) {
                        minDecibel = decibel
                    }
                    if (decibel > maxDecibel) {
                        maxDecibel = decibel
                    }
                    // This is a running mean over readings from the third onward. With count 3 and
                    // a reading of 40 it gives (avg·0+40)/1 = 40; with count 4 and a reading of 50
                    // it gives (40·1+50)/2 = 45.
                    avgDecibel = (avgDecibel * (count - 3) + decibel) / (count - 2)
                }
            }

        }, 100, 100)
    }

    /** 停止分贝测试*/
    internal fun stopDecibelTest() {
        // Cancelling stops future runs, but a reading already posted may still reach the UI
        // thread.
        timer?.cancel()
        timer = null
        noiseTest?.stopRecording()
        // requireView works here because onDestroyView calls this method before super, while the
        // view still exists.
        requireView().findViewById<TextView>(R.id.startButton).isSelected = false
        requireView().findViewById<TextView>(R.id.startButton).text = "开始测试"

        //录音不足0.5s不保存记录
        // noiseTest is cleared, so a later stop (such as leaving the screen) can't save this run again.
        noiseTest?.file.also { noiseTest = null }?.let { file ->
            val decibelDes = getDecibelDes(avgDecibel) ?: return
            val mediaPlayer = MediaPlayer()

            try {
                mediaPlayer.setDataSource(file.absolutePath)
                // Preparation completes asynchronously. The player is released in the prepared
                // listener and in the error listener.
                mediaPlayer.prepareAsync()
                // A recording that fails to load never reaches the prepared listener.
                mediaPlayer.setOnErrorListener { mp, _, _ -> mp.release(); true }
                mediaPlayer.setOnPreparedListener {
                    val duration = it.duration
                    it.release()
                    // The record's start time is the current time minus the duration, so a 3000 ms
                    // clip is stamped 3 s before insertion.
                    if (duration >= 500) {
                        DecibelDBManager.getInstance().apply {
                            // The default note numbers on from the stored count, so with 4 records
                            // the new one is labelled "备注5".
                            insert(
                                DecibelInfo(
                                    minDecibel,
                                    maxDecibel,
                                    avgDecibel,
                                    file.absolutePath,
                                    decibelDes,
                                    "备注${DecibelDBManager.getInstance().itemCount + 1}",
                                    System.currentTimeMillis() - duration,
                                    duration
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // If setDataSource or prepareAsync throws, the player is released and no record is
                // saved.
                e.printStackTrace()
                mediaPlayer.release()
            }

        }

    }


    /**
     * Only forwards to super, because the XXPermissions callback handles the result.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    override fun onDestroyView() {
        // Stopping here ends the timer and recording and saves an active run. If no run is active,
        // noiseTest is null and nothing is saved.
        stopDecibelTest()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // waveHelper must have been set by initView before this runs, since it is lateinit.
        waveHelper.cancel()
        adController?.destroy()
        super.onDestroy()
    }

}
