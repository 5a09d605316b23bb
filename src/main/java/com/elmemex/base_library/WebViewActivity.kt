/*
 * Hosts a single web page in an AgentWeb view that fills the activity's content area. The
 * companion's launcher methods are the way in: each builds an Intent carrying a URL under URL_KEY
 * and starts this activity. onCreate reads that URL and loads it. The back key first steps back
 * through the page history and leaves the activity only when no earlier page remains. The
 * agreement, privacy, SDK-list and collected-info pages share one pattern: a base address followed
 * by query parameters for the app label and package name.
 */
package com.elmemex.base_library

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.iLog
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb

/**
 * H5容器
 */
class WebViewActivity : AppCompatActivity() {
    /**
     * This stays null until onCreate builds the view, and onBackPressed allows for that null.
     */
    private var agentWeb: AgentWeb? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the status bar transparent with light icons so the page content shows beneath it.
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()
        // A missing extra falls back to a fixed default page, so the activity always has something
        // to load.
        val url = intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        iLog(url)
        // The web view is attached to android.R.id.content, so no layout file is set for this
        // activity.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(findViewById(android.R.id.content), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(url)
    }

    override fun onBackPressed() {
        // AgentWeb's back() reports whether it moved back in page history. The value is null when
        // agentWeb is null and false at the first page, and in both cases the normal back handling
        // closes the activity.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }

    companion object {
        const val URL_KEY = "url_key"
        val companyName = "Example Co., Ltd."
        val email = "service@mail.example"
        /**
         * Opens an arbitrary URL passed in by the caller without changing it.
         */
        fun goToH5(context: Context, url: String) {
            val i = Intent(context, WebViewActivity::class.java)
            i.putExtra(URL_KEY, url)
            // An Application context has no task of its own, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it, so the flag is added only in
            // that case.
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        }


        /**
         * Passes the app label and package name as query parameters. For example, package
         * com.elmemex.app yields pack_name=com.elmemex.app.
         */
        fun goToPrivacyPolicy(context: Context) {
            val i = Intent(context, WebViewActivity::class.java)
            val packageManager = context.packageManager
            i.putExtra(
                URL_KEY,
                "https://docs.example/android/privacy_policy.html?app_name=${
                    packageManager.getApplicationLabel(
                        context.applicationInfo
                    )
                }&pack_name=${context.packageName}"
            )
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        }

        /**
         * Adds the build channel from BaseConstant and the companion's company name and email to
         * the label and package parameters, so one hosted page can serve several apps.
         */
        fun goToUserAgreement(context: Context) {
            val i = Intent(context, WebViewActivity::class.java)
            val packageManager = context.packageManager
            i.putExtra(
                URL_KEY,
                "https://pages.example/privacy_policy/user_agreement_dispense.html?app_name=${
                    packageManager.getApplicationLabel(
                        context.applicationInfo
                    )
                }&pack_name=${context.packageName}&channel=${BaseConstant.channel}&companyName=${companyName}&email=${email}"
            )
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        }


        /**
         * The package name appears twice here, once as a path segment that picks the per-app SDK
         * list and once as a query parameter.
         */
        fun gotoSDKList(context: Context) {
            val i = Intent(context, WebViewActivity::class.java)
            val packageManager = context.packageManager

            i.putExtra(
                URL_KEY,
                "https://pages.example/privacy_policy/aaa_jianbao/${context.packageName}/sdklist_cn.html?app_name=${
                    packageManager.getApplicationLabel(
                        context.applicationInfo
                    )
                }&pack_name=${context.packageName}&channel=${BaseConstant.channel}&companyName=${companyName}&email=${email}"
            )
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        }

        /**
         * Uses the same parameter set as the user agreement page, but points to the page about
         * collected user information.
         */
        fun gotoUserInfoList(context: Context) {
            val i = Intent(context, WebViewActivity::class.java)
            val packageManager = context.packageManager

            i.putExtra(
                URL_KEY,
                "https://pages.example/privacy_policy/aaa_jianbao/collect_user_info_dispense.html?app_name=${
                    packageManager.getApplicationLabel(
                        context.applicationInfo
                    )
                }&pack_name=${context.packageName}&channel=${BaseConstant.channel}&companyName=${companyName}&email=${email}"
            )
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        }

    }
}
