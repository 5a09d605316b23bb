/*
 * Small logging and toast helpers: iLog logs at info level under the tag iLog and prints null for
 * a null message, and toasts are short.
 */
package com.elmemex.base_library.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment

fun iLog(msg: String?) {
    Log.i("iLog", msg ?: "null")
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Does nothing once the fragment is detached.
 */
fun Fragment.toast(msg: String) {
    context?.toast(msg)
}
