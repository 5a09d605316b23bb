/*
 * Shows a full-screen camera preview in a TextureView and magnifies it with digital zoom, by
 * cropping the sensor's active array. initView reads the camera's characteristics and installs the
 * texture listener. Once the texture exists, initCamera2 opens the camera, onOpened sizes the
 * buffer and starts a session, and onConfigured sends the repeating preview request. The seek bar,
 * zoom buttons, torch and camera switch all change the shared captureRequestBuilder and resend it
 * on the current session. onPause closes the session and device, and onResume reopens them once a
 * texture is available.
 */
package com.sr.cejuyiczclds.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.getCloselyPreSize
import kotlinx.android.synthetic.main.activity_magnifier_cjy.*
import kotlin.math.sqrt

class MagnifierActivity : BaseActivity() {

    private val cameraManager by lazy {
        getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    private lateinit var cameraCharacteristics: CameraCharacteristics
    /**
     * The looper is taken from the thread that first reads this. That is the UI thread (the
     * listener, onResume or a click), so camera callbacks and repeating requests run there and may
     * touch views.
     */
    private val childHandler by lazy { Handler(Looper.myLooper()) }
    /**
     * Toggled between 0 and 1 by the camera button, and passed to CameraManager as a string.
     */
    private var cameraId = 0
    private var cameraDevice: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private var isFlashlight: Boolean = false//是否开启闪光灯
    /**
     * Nullable because the characteristic lookup can return null, and setZoom refuses to zoom in
     * that case.
     */
    private var maxZoom: Float? = 1f//最大缩放级别
    /**
     * Crop regions sent in setZoom are in this rectangle's coordinates.
     */
    private var cameraRectMax: Rect? = null
    private lateinit var surface: Surface//预览
    /**
     * Never cleared, so after the first texture appears, onResume does the reopening; before that,
     * onSurfaceTextureAvailable does it.
     */
    private var surfaceTextureAvailable = false//SurfaceTexture是否正常初始化
    private lateinit var surfaceTextureListener: TextureView.SurfaceTextureListener
    private lateinit var openCallBack: CameraDevice.StateCallback
    private lateinit var sessionCallback: CameraCaptureSession.StateCallback

    override fun getLayoutId(): Int {
        return R.layout.activity_magnifier_cjy
    }

    override fun initView() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Read before any camera is opened; setCameraId repeats these three reads when the camera
        // is switched.
        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId.toString())
        maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
        cameraRectMax = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)


        // Must come before the next line, since reading the lateinit listener earlier would throw.
        initCallBack()
        textureView.surfaceTextureListener = surfaceTextureListener

        initClick()
    }

    private fun initCallBack() {
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                surfaceTextureAvailable = true
                initCamera2()
            }

            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?) = false

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {}

        }
        openCallBack = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                val surfaceTexture = textureView.surfaceTexture
                val map = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
                val previewSizes = map?.getOutputSizes(SurfaceTexture::class.java)?.toList()
                if (previewSizes == null) {
                    Toast.makeText(this@MagnifierActivity, R.string.openCameraFail, Toast.LENGTH_SHORT).show()
                    return
                }
                val widthPixels = resources?.displayMetrics?.widthPixels ?: return
                val heightPixels = resources?.displayMetrics?.heightPixels ?: return
                // If getCloselyPreSize yields no size, the texture keeps its current buffer size.
                getCloselyPreSize(
                    true,
                    widthPixels,
                    heightPixels,
                    previewSizes
                )?.let {
                    surfaceTexture.setDefaultBufferSize(it.width, it.height)
                }
                // A new Surface is made on each open; onConfigured adds it as the request target.
                surface = Surface(surfaceTexture)
                // The session has this one preview output, and sessionCallback continues the setup
                // once it is configured.
                cameraDevice?.createCaptureSession(listOf(surface), sessionCallback, childHandler)//创建预览会话
            }

            override fun onDisconnected(camera: CameraDevice) {
            }

            override fun onError(camera: CameraDevice, error: Int) {
            }

        }
        sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                this@MagnifierActivity.session = session
                // A new builder is made for each session, so the torch and zoom that the controls
                // still show are set on it again.
                captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                captureRequestBuilder?.addTarget(surface)
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                if (isFlashlight) captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                captureRequestBuilder?.build()?.let {
                    this@MagnifierActivity.session?.setRepeatingRequest(it, null, childHandler)
                }
                // Runs after the repeating request is sent because setZoom sends its own request
                // with the crop set on this new builder.
                if (seekBar.progress > 0) setZoom(seekBar.progress)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reopens after a pause; on first start the texture listener opens the camera instead.
        if (surfaceTextureAvailable) {
            initCamera2()
        }
    }

    override fun onPause() {
        // The session is closed before the device it belongs to.
        session?.close()
        cameraDevice?.close()
        super.onPause()
    }

    private fun initCamera2() {
        // Without camera permission, no camera is opened and the preview stays blank.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        cameraManager.openCamera(cameraId.toString(), openCallBack, childHandler)
    }

    private fun initClick() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This also fires for the buttons' programmatic progress changes, not only for drags.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setZoom(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        zoom_in.setOnClickListener {
            // setZoom treats progress as a percentage of the crop range, dividing it by 100.
            if (seekBar.progress < seekBar.max) {
                seekBar.progress += 1
                setZoom(seekBar.progress)
            } else {
                Toast.makeText(this@MagnifierActivity, R.string.zoomInMax, Toast.LENGTH_SHORT).show()
            }
        }
        zoom_out.setOnClickListener {
            if (seekBar.progress > 0) {
                seekBar.progress -= 1
                setZoom(seekBar.progress)
            } else {
                Toast.makeText(this@MagnifierActivity, R.string.zoomOutMax, Toast.LENGTH_SHORT).show()
            }
        }
        flashlight.setOnClickListener {
            // The torch mode is set on the shared builder, so the request also keeps the current
            // zoom crop.
            if (!isFlashlight) {
                captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            } else {
                captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
            // The flag flips only if the request is handed over without an exception, and nothing
            // happens while no builder exists.
            captureRequestBuilder?.build()?.let {
                try {
                    session?.setRepeatingRequest(it, null, childHandler)
                    isFlashlight = !isFlashlight
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The old session and device are closed, the new id's characteristics are loaded, and then
        // the camera is reopened. The new onConfigured then reapplies the torch and zoom.
        camera.setOnClickListener {
            session?.close()
            cameraDevice?.close()
            if (cameraId == 1) {
                setCameraId(0)
            } else {
                setCameraId(1)
            }
            initCamera2()
        }
    }

    /**
     * 设置缩放
     */
    private fun setZoom(progress: Int) {
        // Both the active array and the maximum digital zoom are needed for the crop math.
        if (cameraRectMax == null || maxZoom == null) {
            Toast.makeText(this, R.string.zoomFail, Toast.LENGTH_SHORT).show()
            return
        }
        val maxWidth = cameraRectMax!!.width()
        val maxHeight = cameraRectMax!!.height()
        // For a 4000x3000 array and maxZoom 4, this is 12,000,000 / 4 = 3,000,000 pixels, the crop
        // area at the strongest zoom.
        val minCropArea = maxWidth * maxHeight / maxZoom!!
        // Width of that smallest crop with the array's aspect ratio kept; the example gives
        // sqrt(3,000,000 / 0.75) = 2000, so minCropH is 1500.
        val minCropW = sqrt(minCropArea.toDouble() / (maxHeight.toFloat() / maxWidth))
        val minCropH = minCropW * maxHeight / maxWidth
        // How far each side can shrink: 2000 and 1500 in the example, so progress 50 gives a
        // 3000x2250 crop.
        val cropRangeW = maxWidth - minCropW
        val cropRangeH = maxHeight - minCropH
        //计算当前百分比的缩放尺寸
        val percent = (cropRangeW - cropRangeW * progress / 100 + minCropW) to (cropRangeH - cropRangeH * progress / 100 + minCropH)
        // The crop is centred on the active array's centre, so a non-zero array origin is kept. At
        // progress 0 the crop shrinks by one pixel inside the array, and at 100 it grows by one
        // pixel beyond the smallest crop, so rounding keeps it within the check below.
        val percentLeft = cameraRectMax!!.centerX() - percent.first / 2 - if (progress == 0) -1 else if (progress == 100) 1 else 0
        val percentTop = cameraRectMax!!.centerY() - percent.second / 2 - if (progress == 0) -1 else if (progress == 100) 1 else 0
        // Right and bottom are left and top plus the crop size. At progress 50, with the array at
        // origin 0,0, the crop is (500, 375, 3500, 2625).
        val percentRight = percent.first + percentLeft + if (progress == 0) -1 else if (progress == 100) 1 else 0
        val percentBottom = percent.second + percentTop + if (progress == 0) -1 else if (progress == 100) 1 else 0

        //由于矩形需要int型数据值，而上一步得到的裁剪区域数据值有可能有浮点值，所以这里取整数
        val percentRectOfInt = Rect().apply {
            // toInt truncates toward zero. At progress 100 in the example, the rect is (999, 749,
            // 3000, 2250), which is 2001x1501, just above minCropArea.
            left = percentLeft.toInt()
            top = percentTop.toInt()
            right = percentRight.toInt()
            bottom = percentBottom.toInt()
        }
        //判断裁剪的区域是否合理
        if ((percentRectOfInt.right - percentRectOfInt.left) * (percentRectOfInt.bottom - percentRectOfInt.top) < minCropArea
            || (percentRectOfInt.right - percentRectOfInt.left) * (percentRectOfInt.bottom - percentRectOfInt.top) > maxWidth * maxHeight
        )
            // A crop outside the allowed area is dropped silently, and the previous zoom stays in
            // effect.
            return
        //当前级别的缩放
        captureRequestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, percentRectOfInt)
        // The builder keeps this crop, so later torch toggles resend the same zoom.
        captureRequestBuilder?.build()?.let {
            try {
                // Exceptions from the call, such as one thrown on a closed session, are printed
                // and ignored.
                session?.setRepeatingRequest(it, null, childHandler)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setCameraId(cameraId: Int) {
        // The parameter shadows the property, so this. is needed; the three lookups match those in
        // initView.
        this.cameraId = cameraId
        cameraCharacteristics = cameraManager.getCameraCharacteristics(this.cameraId.toString())
        maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
        cameraRectMax = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Repeats the closes done in onPause.
        session?.close()
        cameraDevice?.close()
    }

    override fun initListener() {
    }

    override fun isActionBar(): Boolean {
        return false
    }
}
