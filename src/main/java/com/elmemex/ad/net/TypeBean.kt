/*
 * Per-page ad settings; every field defaults to false, zero or empty.
 */
package com.elmemex.ad.net

class TypeBean {
    var status: Boolean = false
    var times: Long = 0//每次跳转间隔秒数
    var change_times: Long = 0//首次进入多少秒可以切换位置头条还是广点通
    var ad_origin: String = ""//头条还是广点通
    var ad_percent: String = ""//头条所占百分比
}
