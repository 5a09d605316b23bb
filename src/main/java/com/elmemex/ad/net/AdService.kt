/*
 * Declares a Retrofit GET endpoint whose ad configuration response arrives as an RxJava Observable
 * of AdsConfig.
 */
package com.elmemex.ad.net

import com.elmemex.base_library.utils.BaseConstant
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface AdService {

    /**
     * Only channel "_vivo" selects the Vivo path; name defaults to this app's package name.
     */
    @GET
    fun getADConfig(@Url url : String = if(BaseConstant.channel == "_vivo") "/ytkapplicaton/anfenbeiVivo"
                else "/ytkapplicaton/anfenbei", @Query("name") name : String = BaseConstant.application.packageName,
                @Query("channel") channel: String,
                @Query("version") version:String) : Observable<AdsConfig>
}
