/*
 * Shows a web page in an AgentWeb view that fills the layout's container. It loads the URL passed
 * under URL_KEY, or a default page when that extra is missing. A back press first steps back
 * through the web history and closes the activity only when the page cannot go back.
 */
package com.sr.cejuyiczclds.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.just.agentweb.AgentWeb
import com.sr.cejuyiczclds.R

class WebViewActivity : AppCompatActivity() {

    companion object {
        const val URL_KEY = "url_key"
    }

    private var agentWeb: AgentWeb? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_webview_cjy)
        val url = intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(findViewById<LinearLayout>(R.id.view), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(url)
    }

    override fun onBackPressed() {
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }
}
