/*
 * BaseActivity sets the layout and then calls initView, which titles the screen and fills its four
 * text views. The company and email come from WebViewActivity's companyName and email; the screen
 * has no listeners.
 */
package com.elmemex.base_library.ui

import com.elmemex.base_library.R
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.BaseConstant
import kotlinx.android.synthetic.main.activity_about.*

/**
 * 关于我们: the app's name and version, and the company with its email.
 */
class AboutActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_about

    override fun initView() {
        setContentText("关于我们")
        aboutAppName.text = applicationInfo.loadLabel(packageManager)
        // The version gets a leading V, e.g. versionName 1.2.0 shows as V1.2.0, and an empty
        // versionName shows V alone.
        aboutVersion.text = "V${BaseConstant.versionName}"
        aboutCompany.text = WebViewActivity.companyName
        aboutEmail.text = WebViewActivity.email
    }

    override fun initListener() {
    }
}
