/*
 * A single lazily created SPUtil reads and writes the private preferences file sp_util, looking it
 * up again on each access. Writes use apply, so reads see them at once while the disk write
 * finishes later.
 */
package com.elmemex.base_library.utils

import android.content.Context

/**
 * The app's one SharedPreferences file. putString returns the instance so writes can be chained.
 */
class SPUtil private constructor() {

    private val preferences
        get() = BaseConstant.application.getSharedPreferences("sp_util", Context.MODE_PRIVATE)

    fun putString(key: String, value: String?): SPUtil {
        preferences.edit().putString(key, value).apply()
        return this
    }

    /**
     * A missing key reads as null here and as false in getBoolean.
     */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun putBoolean(key: String, value: Boolean): SPUtil {
        preferences.edit().putBoolean(key, value).apply()
        return this
    }

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    companion object {
        private val INSTANCE by lazy { SPUtil() }

        fun getInstance() = INSTANCE
    }
}
