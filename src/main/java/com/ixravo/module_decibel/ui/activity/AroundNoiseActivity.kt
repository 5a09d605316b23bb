/*
 * Shows a live Camera2 preview in a TextureView while sampling microphone noise every 100 ms and
 * displaying the current, minimum, maximum and average decibel values. Once the texture is
 * available, initCamera2 opens the camera on a background handler, openCallBack picks a preview
 * size and builds the Surface, and sessionCallback starts a repeating preview request on that same
 * Surface. Taking a picture closes the camera and stops the test, which may store the recording in
 * the decibel database; remake reopens both. Saving and sharing compose the current preview frame
 * and topView into a JPEG. Camera objects, the timer, the NoiseTest and the three statistics are
 * shared fields touched by these callbacks.
 */
package com.ixravo.module_decibel.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.NoiseTest
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

import kotlinx.android.synthetic.main.activity_around_noise.*
import kotlinx.android.synthetic.main.dialog_share_around.view.*

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class AroundNoiseActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_around_noise
    private val cameraManager by lazy { getSystemService(Context.CAMERA_SERVICE) as CameraManager }
    /**
     * Kept in step with cameraId by its setter, so onOpened always reads the characteristics of
     * the camera being opened.
     */
    private lateinit var cameraCharacteristics: CameraCharacteristics
    /**
     * The initial value 0 does not run the setter, which is why initView loads the characteristics
     * itself.
     */
    private var cameraId = 0
        set(value) {
            field = value
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId.toString())
        }
    private val childHandler by lazy {
        newChildHandler()
    }
    private var session: CameraCaptureSession? = null
    private var surfaceTextureAvailable = false
    private var cameraDevice: CameraDevice? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private lateinit var surface: Surface
    override fun initView() {
        // Camera "0" is loaded here because the cameraId initializer skipped the setter.
        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId.toString())
        // Measurement starts at once, while the camera opens later, when the TextureView reports
        // its surface.
        startDecibelTest()
    }

    override fun initListener() {
        close.setOnClickListener {
            closeCamera2()
            finish()
        }
        // Toggles only between IDs "0" and "1"; the old camera is closed first, and the setter
        // reloads the characteristics before initCamera2 runs.
        changeCameraId.setOnClickListener {
            closeCamera2()
            cameraId = if (cameraId == 1) 0 else 1
            initCamera2()
        }
        saveImage.setOnClickListener {
            //保存照片、分享照片
            val view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_share_around, null) ?: return@setOnClickListener
            val bottomSheetDialog = BottomSheetDialog(this)
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()
            with(view) {
                saveImageToAlbum.setOnClickListener {
                    // With the write grant the image is saved at once; without it the user is
                    // asked first, and both storage permissions are requested together.
                    if (XXPermissions.isGranted(
                            this@AroundNoiseActivity,
                            Permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        saveToAlbum()
                        bottomSheetDialog.dismiss()
                    } else {
                        AlertDialog.Builder(this@AroundNoiseActivity)
                            .setTitle("提示")
                            .setMessage("将图片保存到相册，需要开启存储权限,是否允许申请？")
                            .setPositiveButton("允许") { _, _ ->
                                XXPermissions.with(this@AroundNoiseActivity)
                                    .permission(
                                        Permission.WRITE_EXTERNAL_STORAGE,
                                        Permission.READ_EXTERNAL_STORAGE
                                    )
                                    .request(object : OnPermissionCallback {
                                        override fun onGranted(
                                            permissions: MutableList<String>,
                                            all: Boolean
                                        ) {
                                            saveToAlbum()
                                            bottomSheetDialog.dismiss()
                                        }

                                        override fun onDenied(
                                            permissions: MutableList<String>,
                                            never: Boolean
                                        ) {
                                            bottomSheetDialog.dismiss()
                                        }
                                    })
                            }
                            .setNegativeButton("不允许") { _, _ ->
                                bottomSheetDialog.dismiss()
                            }
                            .show()
                    }
                }
                shareImage.setOnClickListener { share ->
                    // getSharePic writes to shared storage, so without that grant it is asked for
                    // first, and the share goes on once it is given.
                    if (!XXPermissions.isGranted(this@AroundNoiseActivity, Permission.WRITE_EXTERNAL_STORAGE)) {
                        XXPermissions.with(this@AroundNoiseActivity)
                            .permission(Permission.WRITE_EXTERNAL_STORAGE)
                            .request(object : OnPermissionCallback {
                                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                                    // Clicking again re-runs this listener, which now finds the
                                    // grant and goes on to share. A denial does nothing.
                                    share.performClick()
                                }

                                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                                }
                            })
                        return@setOnClickListener
                    }
                    val imageFile = getSharePic()
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/*"
                    // FileProvider throws if this authority or the file's directory is not covered
                    // by a provider declaration for the app.
                    val contentUri = FileProvider.getUriForFile(
                        this@AroundNoiseActivity,
                        "$packageName.decibel.share",
                        imageFile
                    )
                    intent.putExtra(
                        Intent.EXTRA_STREAM,
                        contentUri
                    )
                    startActivity(intent)
                }
                cancel.setOnClickListener {
                    bottomSheetDialog.dismiss()
                }
            }
        }
        // Closing the camera stops new frames reaching the TextureView, and stopping the test ends
        // the recording. Both switchers flip together so the buttons shown match the paused state.
        takePicture.setOnClickListener {
            closeCamera2()
            //暂停测试
            stopDecibelTest()
            takePictureSwitcher.showNext()
            rightSwitcher.showNext()
        }
        // Reverses takePicture: the camera reopens, a fresh test with reset statistics and a new
        // recording file starts, and both switchers flip back in step.
        remake.setOnClickListener {
            initCamera2()
            startDecibelTest()
            takePictureSwitcher.showNext()
            rightSwitcher.showNext()
        }
        aroundTextureView.surfaceTextureListener =
            object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    //像机预览
                    surfaceTextureAvailable = true
                    initCamera2()
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                }
            }
    }

    /**
     * 创建后台线程
     */
    private fun newChildHandler(): Handler {
        // One thread per activity, through the lazy property. Camera callbacks and the repeating
        // preview request run on it.
        // onDestroy quits its looper.
        val handlerThread = HandlerThread("camera Thread")
        handlerThread.start()
        return Handler(handlerThread.looper)
    }

    private val openCallBack by lazy {
        object : CameraDevice.StateCallback() {
            /**
             * Runs on childHandler's thread. A missing stream configuration map shows a toast and
             * leaves the device open without a session.
             */
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                val surfaceTexture = aroundTextureView.surfaceTexture
                val map: StreamConfigurationMap? =
                    cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val outputSizes =
                    map?.getOutputSizes(SurfaceTexture::class.java)?.toList() ?: kotlin.run {
                        Toast.makeText(
                            this@AroundNoiseActivity,
                            R.string.openCameraFail,
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                val viewHeight = aroundTextureView.height.toFloat()
                val viewWidth = aroundTextureView.width.toFloat()
                // pick the output size whose aspect ratio is closest to the view's
                val itemIndex = outputSizes.map { it.height.toFloat() / it.width - viewWidth / viewHeight }
                    .map { abs(it) }.let { it.indexOf(it.minOrNull()!!) }
                val size = outputSizes[itemIndex]
                // The dimensions are swapped, so 1920x1080 becomes a 1080x1920 buffer that matches
                // the view's orientation.
                surfaceTexture?.setDefaultBufferSize(size.height, size.width)
                val tag = this@AroundNoiseActivity.javaClass.simpleName
                Log.e(tag, "size:$size")
                Log.e(tag, "outputSizes:$outputSizes")
                // Kept in a field because onConfigured must target this same surface. It has to be
                // assigned before the session is created. The one from an earlier opening is released.
                if (::surface.isInitialized) surface.release()
                surface = Surface(surfaceTexture)
                try {
                    // The session callbacks also run on childHandler; only this one surface can
                    // receive frames in the session.
                    cameraDevice?.createCaptureSession(listOf(surface), sessionCallback, childHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onDisconnected(camera: CameraDevice) {
            }

            override fun onError(camera: CameraDevice, error: Int) {

            }

        }
    }

    private val sessionCallback by lazy {
        object : CameraCaptureSession.StateCallback() {
            override fun onClosed(session: CameraCaptureSession) {
                super.onClosed(session)
            }

            /**
             * Stores the session for closeCamera2, then builds a preview request aimed at the same
             * surface field with continuous-picture autofocus. If building the request throws, for
             * example because the device is already closed, no repeating request starts.
             */
            override fun onConfigured(session: CameraCaptureSession) {
                this@AroundNoiseActivity.session = session
                try {
                    captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                captureRequestBuilder?.addTarget(surface)
                captureRequestBuilder?.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
                val request = captureRequestBuilder?.build()
                // A null capture callback means per-frame results are ignored; the request repeats
                // until the session closes.
                request?.let { this@AroundNoiseActivity.session?.setRepeatingRequest(it, null, childHandler) }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {

            }
        }
    }

    /**
     * 相机使用前进行检测
     */
    private fun initCamera2() {
        // The CAMERA permission is only checked here, never requested; without it the preview
        // simply stays empty after the toast.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "打开相机失败，没有相机权限", Toast.LENGTH_SHORT).show()
            return
        }
        // openCallBack runs on childHandler, so the UI thread is not blocked while the device
        // opens.
        cameraManager.openCamera(cameraId.toString(), openCallBack, childHandler)
    }

    /**
     * 保存到相册
     */
    fun saveToAlbum() {
        // getSharePic writes Pictures/<package>/<millis>.jpg, which is copied into DCIM/Camera and
        // then deleted.
        val imageFile = getSharePic()
        val dirFile = File(
            Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_DCIM + File.separator + "Camera"
        )
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        // The name already ends in ".jpg", so "123.jpg" is saved as "123.jpg.jpg".
        val saveToPhoneFile = File(dirFile, imageFile.name + ".jpg")
        if (!saveToPhoneFile.exists()) {
            saveToPhoneFile.createNewFile()
        }
        val fileOutputStream = FileOutputStream(saveToPhoneFile)
        val fileInputStream = FileInputStream(imageFile)
        // Copies in 1 KB chunks until read returns -1 at end of file.
        val bytes = ByteArray(1024)
        var r = fileInputStream.read(bytes)
        while (r != -1) {
            fileOutputStream.write(bytes, 0, r)
            r = fileInputStream.read(bytes)
        }
        fileInputStream.close()
        fileOutputStream.close()
        imageFile.delete()

        // Success is judged only by the target file existing with a non-zero length.
        if (saveToPhoneFile.exists() && saveToPhoneFile.length() > 0) {
            toast("保存成功")
        } else {
            toast("保存失败")
        }
    }

    /**
     *获取分享图片，并存到一个文件，返回此文件
     */
    private fun getSharePic(): File {
        // A millisecond timestamp names the file; an existing file with that name is deleted and
        // recreated empty before writing.
        val imageFile = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/$packageName",
            "${System.currentTimeMillis()}.jpg"
        )
        val parentFile = imageFile.parentFile
        if (parentFile?.exists() == false) {
            parentFile.mkdirs()
        }
        if (imageFile.exists()) {
            imageFile.delete()
        }
        imageFile.createNewFile()
        // The bitmap is sized to the TextureView, and getBitmap copies the frame currently
        // displayed into it.
        val textureViewBitmap =
            Bitmap.createBitmap(
                aroundTextureView.width,
                aroundTextureView.height,
                Bitmap.Config.ARGB_8888
            )
        aroundTextureView.getBitmap(textureViewBitmap)
        val topViewBitmap =
            Bitmap.createBitmap(
                topView.width,
                topView.height,
                Bitmap.Config.ARGB_8888
            )
        // topView is rendered off-screen and drawn over the frame at (0,0), so the overlay sits at
        // the frame's top-left corner.
        topView.draw(Canvas(topViewBitmap))
        Canvas(textureViewBitmap).drawBitmap(topViewBitmap, 0f, 0f, Paint())
        // Quality 100 is the highest JPEG setting; use closes the stream even if compress throws.
        FileOutputStream(imageFile).use {
            textureViewBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                it
            )
        }
        return imageFile
    }

    /**
     * 相机预览关闭
     */
    private fun closeCamera2() {
        // The session is closed before its device. The fields keep their references, and Camera2
        // allows close to be called again on an already closed object.
        session?.close()
        cameraDevice?.close()
    }


    override fun onDestroy() {
        closeCamera2()
        // Ends the camera thread after the camera is closed. If childHandler was never accessed,
        // this line creates the thread just to quit it.
        childHandler.looper.quitSafely()
        // A null timer means takePicture already stopped the test, so the recording is not stopped
        // and stored twice.
        if (timer != null) {
            stopDecibelTest()
        }
        super.onDestroy()
    }

    /**
     * Always one decimal place, e.g. 45 becomes "45.0", with the locale's decimal separator.
     */
    private val numberFormat: NumberFormat =
        NumberFormat.getNumberInstance().apply {
            maximumFractionDigits = 1
            minimumFractionDigits = 1
        }
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. It serves as a
     * reset sentinel that the setter skips, so the previous text stays until a real reading
     * arrives.
     */
    var maxDecibel = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MIN_VALUE) {
                maxDecibelValue.text = numberFormat.format(value)
            }
        }
    /**
     * Float.MAX_VALUE is the reset sentinel here, so the first real reading is always smaller and
     * replaces it.
     */
    private var minDecibel = Float.MAX_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MAX_VALUE) {
                minDecibelValue.text = numberFormat.format(value)
            }
        }
    /**
     * The sentinel never reaches the display; the first valid update multiplies it by zero.
     */
    private var avgDecibel = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MIN_VALUE) {
                averageDecibelValue.text = numberFormat.format(value)
            }
        }
    private var noiseTest: NoiseTest? = null
    private var timer: Timer? = null
    private val dir by lazy {
        // Recordings are kept in the application's internal files directory.
        BaseConstant.application.filesDir
    }

    /**
     * 开始分贝值测试
     */
    private fun startDecibelTest() {
        // The resets go through the setters, which leave the labels unchanged because the values
        // are sentinels.
        timer = Timer()
        maxDecibel = Float.MIN_VALUE
        minDecibel = Float.MAX_VALUE
        avgDecibel = Float.MIN_VALUE
        // Suffixes accumulate: if "123" exists the name becomes "123(1)", and if that exists too
        // it becomes "123(1)(2)".
        var newFileName = System.currentTimeMillis().toString()
        var i = 0
        var saveFile = File(dir, newFileName)
        while (saveFile.exists()) {
            i++
            newFileName = newFileName + "(${i})"
            saveFile = File(dir, newFileName)
        }
        if (!saveFile.exists()) {
            saveFile.createNewFile()
        }
        noiseTest =
            NoiseTest(saveFile)
        // When recording cannot start, stopDecibelTest cancels the fresh timer before any task
        // runs.
        if (noiseTest?.startRecording() == false) {
            stopDecibelTest()
            toast("录音失败")
            return
        }
        // Captured locally so that this task keeps reading its own recorder even after remake
        // replaces the noiseTest field.
        val test = this.noiseTest
        // Only the UI-thread block changes this counter, so it counts posted readings; infinite
        // readings are rejected earlier and never count.
        var drop = 0
        // The first reading comes after 100 ms and then every 100 ms on the Timer's own thread,
        // about ten readings a second.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                val decibel = test?.getDecibel() ?: return
                val tag = this@AroundNoiseActivity.javaClass.simpleName
                Log.i(tag, "分贝值：$decibel")
                if (decibel == Float.NEGATIVE_INFINITY || decibel == Float.POSITIVE_INFINITY) {
                    return
                }
                runOnUiThread {
                    // the first two readings are discarded
                    drop++
                    if (drop <= 2) {
                        return@runOnUiThread
                    }
                    currentDecibel.text = numberFormat.format(decibel)
                    if (decibel < minDecibel) {
                        minDecibel = decibel
                    }
                    if (decibel > maxDecibel) {
                        maxDecibel = decibel
                    }
                    // Running mean over the drop-2 kept readings: readings 40, 50, 60 give 40/1 =
                    // 40, then (40*1+50)/2 = 45, then (45*2+60)/3 = 50.
                    avgDecibel =
                        (avgDecibel * (drop - 3) + decibel) / (drop - 2)
                }
            }
        }, 100, 100)
    }

    /**
     * 停止分贝值测试
     */
    private fun stopDecibelTest() {
        // Cancelling stops new readings, but blocks already posted with runOnUiThread can still
        // run afterwards.
        timer?.cancel()
        timer = null
        noiseTest?.stopRecording()
        val recordFile = noiseTest?.file ?: return
        // If getDecibelDes gives no description, the recording is not stored.
        val noiseDes = getDecibelDes(avgDecibel) ?: return
        // The player is used only to measure the recording's length. It is created on the main
        // thread, so its callbacks come through the main looper and cannot fire before the
        // listeners below are set.
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(recordFile.absolutePath)
            mediaPlayer.prepareAsync()
            // A recording that fails to load never reaches the prepared listener.
            mediaPlayer.setOnErrorListener { mp, _, _ -> mp.release(); true }
            mediaPlayer.setOnPreparedListener {
                val duration = it.duration
                it.release()
                // Recordings shorter than 500 ms, e.g. 300 ms, are not stored.
                if (duration < 500) {
                    return@setOnPreparedListener
                }
                // Start time is the current time minus the duration; the label counts up from the
                // number of rows already stored.
                DecibelDBManager.getInstance().insert(
                    DecibelInfo(
                        minDecibel,
                        maxDecibel,
                        avgDecibel,
                        recordFile.absolutePath,
                        noiseDes,
                        "备注${DecibelDBManager.getInstance().itemCount + 1}",
                        System.currentTimeMillis() - duration,
                        duration
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Releases the player when setDataSource or prepareAsync throws, since no listener
            // will run then.
            mediaPlayer.release()
        }

    }

    override fun isActionBar(): Boolean {
        return false
    }
}
