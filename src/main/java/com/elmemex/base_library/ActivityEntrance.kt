package com.elmemex.base_library

/**
 * Entrance slots the base and ad modules start by; the app binds each to its own screen.
 */
enum class ActivityEntrance {
    SplashActivity,
    SplashActivityAD,
    HomeActivity;

    var cls: Class<*>? = null
}
