/*
 * Shows the protractor screen: BaseActivity sets the layout, and initView titles it and starts a
 * CameraPreview of the back camera on the layout's textureView.
 */
package com.sr.cejuyiczclds.activity

import android.hardware.camera2.CameraCharacteristics
import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.utils.CameraPreview
import kotlinx.android.synthetic.main.activity_cycle_ruler_cjy.*

/** Protractor (ProtractorView) over the back-camera preview. */
class CycleRulerActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_cycle_ruler_cjy

    override fun initView() {
        setContentText(R.string.tools_protractor)
        CameraPreview(this, textureView, CameraCharacteristics.LENS_FACING_BACK)
    }

    override fun initListener() {}
}
