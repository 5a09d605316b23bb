package com.elmemex.ad.net

/**
 * Each page entry stays null until assigned. The key passed to AdController.Builder by ExitDialog
 * matches the exit_page property name.
 */
class AdPage {
    var exit_page: TypeBean? = null //回退时弹出退出提示框
    var decibel_meter: TypeBean? = null //分贝仪
    var start_page: TypeBean? = null //开机广告
    var test_record_page: TypeBean? = null //测距录制
    var playback_recording_page: TypeBean? = null //（播放）录制
    var compass: TypeBean? = null //指南针
    var Advertisement: Advertisement_? = null //广告基础参数配置
    var home_page: TypeBean? = null //首页
    var tool_page: TypeBean? = null //工具页
    var setting_page: TypeBean? = null //设置页
    /**
     * Every key starts with a fixed default string and keeps it unless a value is assigned.
     */
    class Advertisement_{
        var kTouTiaoAppKey = "YOUR_TOUTIAO_APP_ID"//头条appID
        var kTouTiaoKaiPing = "YOUR_TOUTIAO_SPLASH_ID"//头条开屏id
        var kTouTiaoBannerKey = "YOUR_TOUTIAO_BANNER_ID"//头条banner id
        var kTouTiaoChaPingKey = "YOUR_TOUTIAO_INTERSTITIAL_ID"//头条插屏 id
        var kTouTiaoJiLiKey = "YOUR_TOUTIAO_REWARD_VIDEO_ID"//头条激励视频id
        var kTouTiaoSeniorKey = "YOUR_TOUTIAO_SENIOR_ID"//头条 三合一广告位id
        var kGDTMobSDKAppKey = "YOUR_GDT_APP_ID"//广点通AppID
        var kGDTMobSDKChaPingKey = "YOUR_GDT_INTERSTITIAL_ID"//广点通插屏广告
        var kGDTMobSDKKaiPingKey = "YOUR_GDT_SPLASH_ID"//广点通开屏广告
        var kGDTMobSDKBannerKey = "YOUR_GDT_BANNER_ID"//广点通bannerID
        var kGDTMobSDKNativeKey = "YOUR_GDT_NATIVE_ID"//广点通原生广告ID
        var kGDTMobSDKJiLiKey = "YOUR_GDT_REWARD_VIDEO_ID"//广点通激励视频
    }
}
