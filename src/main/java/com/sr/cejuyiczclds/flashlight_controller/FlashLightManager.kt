/*
 * Holds one lazily created instance that switches a flash camera's torch. init must run first: it
 * picks the first camera id whose FLASH_INFO_AVAILABLE is true. Until then, or when no camera has
 * a flash, startFlashLight returns without doing anything. isOn holds only what this instance last
 * set without an exception, so killFlashLight acts only on a torch turned on here.
 */
package com.sr.cejuyiczclds.flashlight_controller

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Turns the torch of the first camera with a flash unit on and off.
 */
class FlashLightManager private constructor() {

    private var cameraManager: CameraManager? = null
    private var cameraId: String? = null
    private var isOn = false

    fun init(context: Context?) {
        val manager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        cameraManager = manager
        cameraId = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    }

    fun startFlashLight(on: Boolean) {
        val id = cameraId ?: return
        try {
            cameraManager?.setTorchMode(id, on)
            // Set only after setTorchMode returns, so a call that throws leaves the previous state
            // for getFlashLightState.
            isOn = on
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getFlashLightState() = isOn

    fun killFlashLight() {
        if (isOn) startFlashLight(false)
    }

    companion object {
        private val INSTANCE by lazy { FlashLightManager() }

        fun getInstance() = INSTANCE
    }
}
