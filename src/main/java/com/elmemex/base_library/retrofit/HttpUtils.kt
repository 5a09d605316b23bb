package com.elmemex.base_library.retrofit

import com.elmemex.base_library.R
import com.elmemex.base_library.utils.BaseConstant
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpUtils {

    /**
     * A service on the ad-config server, whose base url is the string resource ad_config_base_url.
     */
    fun <T> setServiceForIxravoConfig(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(BaseConstant.application.getString(R.string.ad_config_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(service)
}
