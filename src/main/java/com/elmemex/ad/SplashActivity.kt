/*
 * Shows a launch screen that fetches ad placement settings while a consent dialog is open.
 * onCreate builds an AdController for the start_page slot and starts askADConfig. The dialog
 * callback then initialises analytics, location consent and both ad SDKs before showing the ad.
 * The fetched config is cached in SPUtil for other screens to read. Leaving goes through checkIn,
 * and canJump, set by the lifecycle callbacks, gates next().
 */
package com.elmemex.ad

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.amap.api.location.AMapLocationClient
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.ad.net.AdService
import com.elmemex.ad.net.AdsConfig
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.AgreementDialog
import com.elmemex.base_library.retrofit.HttpUtils
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.base_library.utils.iLog
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SplashActivity : AppCompatActivity() {

    private var adController: AdController? = null

    /**
     * Cleared in onPause and set at the end of each onResume; next() opens the home screen only
     * while it is true, and otherwise sets it.
     */
    private var canJump = false

    lateinit var compositeDisposable: CompositeDisposable
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)
        compositeDisposable = CompositeDisposable()
        adController = AdController.Builder(this, "start_page").setContainer(findViewById<FrameLayout>(R.id.frameLayout))
            .create()
        askADConfig()

        // The privacy notice is marked as shown before the dialog appears, while agreement is
        // reported only from the dialog callback.
        AMapLocationClient.updatePrivacyShow(this, true, true)
        // Everything in this block runs only after the user accepts, so analytics and both ad SDKs
        // stay uninitialised until then; the splash ad is shown last, after its SDKs are set up.
        AgreementDialog.showDialog(this) {
            UMConfigure.init(
                this, "YOUR_UMENG_APP_KEY", BaseConstant.channel
                , UMConfigure.DEVICE_TYPE_PHONE, null
            )
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            AMapLocationClient.updatePrivacyAgree(this, true)
            GDT_AD.initGDT(application)
            TT_AD.initAd(application)

            adController?.show()
        }
    }
    /**
     * The request runs on the IO scheduler and the result arrives on the main thread. Each page
     * entry is stored as its own JSON string, so a missing data object or page stores the JSON
     * text null rather than no entry.
     */
    private fun askADConfig() {
        val service = HttpUtils.setServiceForIxravoConfig(AdService::class.java)
        service.getADConfig(channel = BaseConstant.channel,version = BaseConstant.versionName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AdsConfig> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    // Registering the subscription lets onDestroy cancel a request that is still
                    // in flight.
                    compositeDisposable.addAll(d)
                }

                override fun onNext(t: AdsConfig) {
                    SPUtil.getInstance().putString("start_page",Gson().toJson(t.data?.start_page))
                    SPUtil.getInstance().putString("home_page",Gson().toJson(t.data?.home_page))
                    SPUtil.getInstance().putString("test_record_page",Gson().toJson(t.data?.test_record_page))
                    SPUtil.getInstance().putString("playback_recording_page",Gson().toJson(t.data?.playback_recording_page))
                    SPUtil.getInstance().putString("compass",Gson().toJson(t.data?.compass))
                    SPUtil.getInstance().putString("tool_page",Gson().toJson(t.data?.tool_page))
                    SPUtil.getInstance().putString("decibel_meter",Gson().toJson(t.data?.decibel_meter))
                    SPUtil.getInstance().putString("setting_page",Gson().toJson(t.data?.setting_page))
                    SPUtil.getInstance().putString("exit_page",Gson().toJson(t.data?.exit_page))
                    // Ad-unit ids are written only when the Advertisement block is present;
                    // otherwise ids stored earlier stay as they were.
                    t.data?.Advertisement?.let {
                        SPUtil.getInstance().putString("kTouTiaoAppKey", it.kTouTiaoAppKey)
                            .putString("kTouTiaoKaiPing", it.kTouTiaoKaiPing)
                            .putString("kTouTiaoBannerKey", it.kTouTiaoBannerKey)
                            .putString("kTouTiaoChaPingKey", it.kTouTiaoChaPingKey)
                            .putString("kTouTiaoSeniorKey", it.kTouTiaoSeniorKey)
                            .putString("kTouTiaoJiLiKey", it.kTouTiaoJiLiKey)
                            .putString("kGDTMobSDKAppKey", it.kGDTMobSDKAppKey)
                            .putString("kGDTMobSDKChaPingKey", it.kGDTMobSDKChaPingKey)
                            .putString("kGDTMobSDKKaiPingKey", it.kGDTMobSDKKaiPingKey)
                            .putString("kGDTMobSDKBannerKey", it.kGDTMobSDKBannerKey)
                            .putString("kGDTMobSDKNativeKey", it.kGDTMobSDKNativeKey)
                            .putString("kGDTMobSDKJiLiKey", it.kGDTMobSDKJiLiKey)
                    }
                    iLog(Gson().toJson(t.data))
                }

                override fun onError(e: Throwable) {

                }

            })
    }

    override fun onPause() {
        super.onPause()
        canJump = false
    }

    override fun onResume() {
        super.onResume()
        // On the first resume canJump is still false, so the splash stays; each later onPause
        // clears it before the next onResume checks it.
        if (canJump) {
            next()
        }
        canJump = true
    }

    /**
     * Starts the home activity only when ActivityEntrance has one registered, and finishes the
     * splash in either case.
     */
    fun checkIn() {
        val cls = ActivityEntrance.HomeActivity.cls
        if (cls != null) {
            val intent = Intent(this, cls)
            startActivity(intent)
        }
        finish()
    }

    private fun next() {
        if (canJump) {
            checkIn()
        } else {
            canJump = true
        }
    }


    /**
     * Back and Home are consumed so they cannot leave the splash; every other key gets the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        adController?.destroy()
        compositeDisposable.dispose()
    }
}
