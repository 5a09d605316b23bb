/*
 * Runs a Camera2 preview into a TextureView, driven by two sources: lifecycle events and
 * surface-texture callbacks both call open. open proceeds only when a texture exists, the activity
 * is resumed, CAMERA is granted and no open is in progress. The camera and the capture session
 * arrive later on main-looper callbacks, so each callback checks that its result is still wanted
 * before keeping it. close releases the session, then the device, on pause, destroy, disconnect,
 * error and texture loss.
 */
package com.sr.cejuyiczclds.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Camera2 preview on [textureView] of the first camera whose LENS_FACING is [facing]. It opens
 * once the texture is available while [activity] is resumed and holds CAMERA, and closes on
 * pause and destroy.
 */
class CameraPreview(
    private val activity: AppCompatActivity,
    private val textureView: TextureView,
    private val facing: Int
) : TextureView.SurfaceTextureListener, LifecycleEventObserver {

    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val handler = Handler(Looper.getMainLooper())
    private var texture: SurfaceTexture? = null
    private var session: CameraCaptureSession? = null
    /** True from openCamera until close(). */
    private var opening = false

    /** The open camera, null while closed. */
    var device: CameraDevice? = null
        private set

    /**
     * Registering for both means the order of the two events does not matter: whichever of resume
     * and texture-available comes last finds the other condition met and opens.
     */
    init {
        textureView.surfaceTextureListener = this
        activity.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) open()
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) close()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        texture = surface
        open()
    }

    /**
     * Returning true lets the TextureView release the texture; the camera is closed first so
     * nothing keeps writing into it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        close()
        texture = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private fun open() {
        val texture = texture ?: return
        if (opening || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) return
        // With no camera facing this way, open returns before opening is set, so a later event can
        // try again.
        val id = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == facing
        } ?: return
        // Set before openCamera so another open call before onOpened, such as a resume right after
        // the texture appears, does not request the camera twice.
        opening = true
        cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Closed (or opened again) before this camera came up: it is not wanted.
                if (!opening || device != null) return camera.close()
                device = camera
                startPreview(camera, texture, id)
            }

            override fun onDisconnected(camera: CameraDevice) = close()

            override fun onError(camera: CameraDevice, error: Int) = close()
        }, handler)
    }

    private fun startPreview(camera: CameraDevice, texture: SurfaceTexture, id: String) {
        // The buffer takes the output size matching the view turned to landscape, else the closest
        // ratio: a 1080x2160 view asks for 2160x1080. Without a stream map or sizes the texture
        // keeps its current size.
        cameraManager.getCameraCharacteristics(id)[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
            ?.getOutputSizes(SurfaceTexture::class.java)
            ?.let { getCloselyPreSize(true, textureView.width, textureView.height, it.toList()) }
            ?.let { texture.setDefaultBufferSize(it.width, it.height) }
        val surface = Surface(texture)
        camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session configured after close, or for a camera replaced since, is closed
                // instead of kept.
                if (device != camera) return session.close()
                this@CameraPreview.session = session
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                request.addTarget(surface)
                session.setRepeatingRequest(request.build(), null, handler)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }, handler)
    }

    /**
     * Every step tolerates nulls, so repeated calls only reset; clearing opening makes a pending
     * onOpened close the camera it receives.
     */
    private fun close() {
        opening = false
        session?.close()
        session = null
        device?.close()
        device = null
    }
}
