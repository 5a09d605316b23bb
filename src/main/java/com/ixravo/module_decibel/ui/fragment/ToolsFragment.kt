/*
 * Builds a home screen of measuring tools, where each tappable tile either starts a tool screen
 * directly or first goes through askPermission. askPermission shows an explanatory dialog and
 * requests the listed permissions only when they are not already held. initView creates an ad
 * controller for the banner and container views, onResume shows it on the first resume only, and
 * onDestroy releases it and the flashlight. The compass tile also reads and writes a stored flag
 * so that a declined location prompt is not shown again, and the flashlight tile toggles the torch
 * in place instead of opening a screen.
 */
package com.ixravo.module_decibel.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.ui.activity.SettingActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.SPUtil
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.sr.cejuyiczclds.activity.CompassActivity
import com.sr.cejuyiczclds.activity.CycleRulerActivity
import com.sr.cejuyiczclds.activity.DistanceActivity
import com.sr.cejuyiczclds.activity.HandleActivity
import com.sr.cejuyiczclds.activity.HorizontalActivity
import com.sr.cejuyiczclds.activity.MagnifierActivity
import com.sr.cejuyiczclds.activity.MirrorActivity
import com.sr.cejuyiczclds.activity.RulerActivity2
import com.sr.cejuyiczclds.activity.SoundActivity
import com.sr.cejuyiczclds.flashlight_controller.FlashLightManager

class ToolsFragment : BaseFragment(){
    companion object {
        // Set once the location prompt was declined, so the compass opens without asking again
        private const val ZHINANZHEN = "zhinanzhen"
    }
    override fun getLayoutId(): Int = R.layout.fragment_home_cjy

    /**
     * Stays null if the fragment had no activity when initView ran; every use goes through a safe
     * call, so ads are then skipped.
     */
    private var adController: AdController? = null
    /**
     * Cleared after the first onResume, so the ad is shown once per fragment instance, not each
     * time the user comes back to it.
     */
    private var isFirst : Boolean = true

    override fun initView() {
        activity?.let {
            // Both ad containers are looked up from the inflated view, so this relies on initView
            // running after the layout exists.
            adController = AdController.Builder(it, "home_page")
                .setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayoutAd))
                .create()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFirst) {
            adController?.show()
            isFirst = false
        }
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.setting).setOnClickListener {
            startActivity(Intent(context, SettingActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.ruler).setOnClickListener {
            startActivity(Intent(context, RulerActivity2::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.compass).setOnClickListener {
            // When the flag is set, the compass opens with no permission check at all. Otherwise
            // askPermission decides, and both its granted and declined branches open the compass,
            // so the answer changes only whether location is available, never whether the screen
            // opens.
            if (SPUtil.getInstance().getBoolean(ZHINANZHEN)) {
                startActivity(Intent(context, CompassActivity::class.java))
            } else {
                askPermission(
                    listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    "指南针页面中使用到了您的位置信息，获取位置信息需要申请位置权限，是否允许应用申请？",
                    {
                        startActivity(Intent(context, CompassActivity::class.java))
                    },
                    {
                        // Stored on any refusal, whether from the dialog's negative button or a
                        // denied system request, so later taps skip the prompt.
                        SPUtil.getInstance().putBoolean(ZHINANZHEN, true)
                        startActivity(Intent(context, CompassActivity::class.java))
                    }
                )
            }

        }

        requireView().findViewById<LinearLayout>(R.id.decibelMeter).setOnClickListener {
            // No denied callback is passed, so a refusal leaves the user on this screen with
            // nothing opened.
            askPermission(
                listOf(Manifest.permission.RECORD_AUDIO),
                "分贝仪功能需要录制声音，通过录制的声音分析分贝大小，录制声音需要申请录音机权限，是否允许应用申请？",
                {
                    startActivity(Intent(context, SoundActivity::class.java))
                }
            )
        }

        requireView().findViewById<RelativeLayout>(R.id.measuring).setOnClickListener {
            // The camera tools here and below share one shape: the screen opens only once the
            // camera permission is held, and a refusal does nothing.
            askPermission(
                listOf(Manifest.permission.CAMERA),
                "测量距离功能需要打开摄像头查看周围环境，打开摄像头需要申请相机权限，是否允许应用申请？",
                {
                    startActivity(Intent(context, DistanceActivity::class.java))
                }
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.protractor).setOnClickListener {
            askPermission(
                listOf(Manifest.permission.CAMERA),
                "量角器功能需要打开摄像头查看周围环境，打开摄像头需要申请相机权限，是否允许应用申请？",
                {
                    startActivity(Intent(context, CycleRulerActivity::class.java))
                }
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.gradienter).setOnClickListener {
            // The level screen opens with no permission request.
            startActivity(Intent(context, HorizontalActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.illustration).setOnClickListener {
            askPermission(
                listOf(Manifest.permission.CAMERA),
                "挂画校对功能需要打开摄像头查看周围环境，打开摄像头需要申请相机权限，是否允许应用申请？",
                {
                    startActivity(Intent(context, HandleActivity::class.java))
                }
            )
        }
        // The manager gets its context here, when the listeners are set, before any tap can toggle
        // it.
        FlashLightManager.getInstance().init(context)
        requireView().findViewById<RelativeLayout>(R.id.flashlight).setOnClickListener {
            // Reads the current torch state and requests the opposite, so each tap flips it: off
            // becomes on, and on becomes off.
            FlashLightManager.getInstance()
                .startFlashLight(!FlashLightManager.getInstance().getFlashLightState())
        }
        requireView().findViewById<RelativeLayout>(R.id.mirror).setOnClickListener {
            askPermission(
                listOf(Manifest.permission.CAMERA),
                "高清镜子功能需要打开摄像头查看周围环境，打开摄像头需要申请相机权限，是否允许应用申请？",
                {
                    startActivity(Intent(context, MirrorActivity::class.java))
                }
            )
        }

        requireView().findViewById<RelativeLayout>(R.id.magnifier).setOnClickListener {
            askPermission(
                listOf(Manifest.permission.CAMERA),
                "放大镜功能需要打开摄像头查看周围环境，打开摄像头需要申请相机权限，是否允许应用申请？",
                {
                    startActivity(Intent(context, MagnifierActivity::class.java))
                }
            )
        }

    }

    /**
     * method runs once every listed permission is held; denied, when given, runs on a refusal at
     * either the dialog or the system request.
     */
    private fun askPermission(
        permission: List<String>,
        msg: String,
        method: () -> Unit,
        denied: (() -> Unit)? = null
    ) {

        // If all listed permissions are already granted, method runs at once and no dialog is
        // shown.
        if (XXPermissions.isGranted(requireContext(), permission)) {
            method()
        } else {
            // Otherwise a rationale dialog comes first. Only its positive button starts the real
            // system request, and its negative button counts as a refusal without asking the
            // system.
            AlertDialog.Builder(requireContext())
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("允许") { _, _ ->
                    XXPermissions.with(this)
                        .permission(permission)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(
                                permissions: List<String?>,
                                all: Boolean
                            ) {
                                // The all flag is not checked, so method runs whenever this
                                // callback fires.
                                method()
                            }

                            override fun onDenied(
                                permissions: List<String?>,
                                never: Boolean
                            ) {
                                // The never flag is ignored, so a permanent denial is handled like
                                // any other refusal.
                                denied?.invoke()
                            }

                        })
                }
                .setNegativeButton("不允许") { _, _ ->
                    denied?.invoke()
                }
                .show()
        }
    }

    override fun onDestroy() {
        // The ad controller is released before the superclass teardown, and the flashlight manager
        // is told to kill the light afterwards.
        adController?.destroy()
        super.onDestroy()
        FlashLightManager.getInstance().killFlashLight()
    }
}
