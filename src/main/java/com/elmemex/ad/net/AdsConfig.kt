/*
 * Response wrapper whose data holds the per-page ad settings.
 */
package com.elmemex.ad.net

class AdsConfig : BaseNetBean(){
    var data: AdPage? = null

    override fun toString(): String {
        return "AdsConfig(data=$data)"
    }
}
