/*
 * Confirms leaving the app in a bottom-anchored, full-width dialog that also shows an ad. onCreate
 * inflates the layout, sizes the window, wires both buttons, then requests the ad.
 */
package com.elmemex.ad.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import com.elmemex.ad.R
import com.elmemex.ad.manager.AdController

class ExitDialog(val activity: Activity, theme: Int = R.style.MyDialog) : Dialog(activity, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_back)
        // Null-safe calls skip the sizing if the dialog has no window.
        val params: WindowManager.LayoutParams? = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.BOTTOM
        initView()
        requestAd()
    }

    private fun initView(){
        findViewById<Button>(R.id.no).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.yes).setOnClickListener {
            // Yes finishes the host activity before closing the dialog; No only closes it.
            activity.finish()
            dismiss()
        }
    }

    /**
     * 请求广告。
     */
    private fun requestAd() {
        // Runs after setContentView so that frameAd exists as the ad container.
        val builder = AdController.Builder(activity, "exit_page")
        val frameLayout = findViewById<FrameLayout>(R.id.frameAd)
        builder.setContainer(frameLayout).create().show()
    }
}
