/*
 * A settings screen that shows an ad and links to the about page, feedback, and web pages for the
 * privacy policy, SDK list, user-information list and user agreement. It also shows a filing
 * number picked by channel; tapping it opens the public filing lookup page in whatever app handles
 * web links.
 */
package com.ixravo.module_decibel.ui.activity

import android.content.Intent
import android.net.Uri
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.feedback.SendFeedbackActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.ui.AboutActivity
import com.elmemex.base_library.utils.BaseConstant
import kotlinx.android.synthetic.main.activity_setting_decibel.*

/**
 * 设置页面
 */
class SettingActivity :BaseActivity(){

    // Created and shown in initView.
    private var adController: AdController? = null

    override fun getLayoutId() = R.layout.activity_setting_decibel

    override fun initView() {
        setContentText(R.string.setting)
        adController = AdController.Builder(this, "setting_page")
            .setBannerContainer(bannerAd)
            .setContainer(frameLayoutAd)
            .create()
        adController?.show()
    }

    override fun initListener() {

        aboutUs.setOnClickListener {
            startActivity(Intent(this,AboutActivity::class.java))
        }

        feedback.setOnClickListener {
            startActivity(Intent(this,SendFeedbackActivity::class.java))
        }

        yinsizhengche.setOnClickListener {
            WebViewActivity.goToPrivacyPolicy(this)
        }

        sdkList.setOnClickListener {
            WebViewActivity.gotoSDKList(this)
        }

        userInfoList.setOnClickListener {
            WebViewActivity.gotoUserInfoList(this)
        }

        xieyi.setOnClickListener {
            WebViewActivity.goToUserAgreement(this)
        }

        // One channel value gets its own filing number, and every other channel shows the default
        // one.
        appBeiAnText.text = if (BaseConstant.channel != "_vivo") "粤ICP备18161391号-6A"
        else "粤ICP备18161391号-23A"

        appBeiAn.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/#/Integrated/recordQuery")))
        }
    }

}
