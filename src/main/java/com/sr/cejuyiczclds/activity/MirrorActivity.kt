/*
 * Titles the screen and starts a front-camera CameraPreview on textureView during initView.
 */
package com.sr.cejuyiczclds.activity

import android.hardware.camera2.CameraCharacteristics
import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.CameraPreview
import kotlinx.android.synthetic.main.activity_mirror_cjy.*

/** Mirror: the front-camera preview, flipped sideways by the layout. */
class MirrorActivity : BaseActivity() {

    // Set in initView, so reading it before onCreate has run throws
    // UninitializedPropertyAccessException; only this class can assign it.
    lateinit var preview: CameraPreview
        private set

    override fun getLayoutId() = R.layout.activity_mirror_cjy

    override fun initView() {
        setContentText(R.string.tools_mirror)
        preview = CameraPreview(this, textureView, CameraCharacteristics.LENS_FACING_FRONT)
    }

    override fun initListener() {}
}
