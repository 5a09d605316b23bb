package com.sr.cejuyiczclds.utils

import android.util.Size
import kotlin.math.abs

/**
 * The camera size that fits the surface exactly, else the one whose ratio is closest to it; null
 * for no sizes. Camera sizes are landscape, so a portrait surface is compared turned.
 */
fun getCloselyPreSize(
    isPortrait: Boolean,
    surfaceWidth: Int,
    surfaceHeight: Int,
    preSizeList: List<Size>
): Size? {
    val reqWidth = if (isPortrait) surfaceHeight else surfaceWidth
    val reqHeight = if (isPortrait) surfaceWidth else surfaceHeight
    preSizeList.find { it.width == reqWidth && it.height == reqHeight }?.let { return it }
    val reqRatio = reqWidth.toFloat() / reqHeight
    return preSizeList.minByOrNull { abs(it.width.toFloat() / it.height - reqRatio) }
}
