package com.elmemex.ad

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.ad.manager.AdController

/**
 * The splash ad shown when the app comes back to the foreground; it closes when the ad ends.
 */
class SplashActivityAD : AppCompatActivity() {

    private var adController: AdController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)
        adController = AdController.Builder(this, "start_page")
            .setContainer(findViewById<FrameLayout>(R.id.frameLayout))
            .create()
        adController?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        adController?.destroy()
    }
}
