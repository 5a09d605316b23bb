package com.ixravo.module_decibel.custom

/**
 * Upper bound (exclusive, but 150 itself counts) of each noise band and its description; the
 * same bands are listed in dialog_decibel_tips.
 */
private val decibelBands = listOf(
    20f to "万籁俱寂",
    40f to "安静",
    60f to "一般",
    70f to "吵闹",
    90f to "很吵",
    120f to "难以忍受",
    150f to "极度危险"
)

/**
 * The description of a noise level, or null for the no-reading start value Float.MIN_VALUE or a
 * value outside 0 to 150 dB.
 */
fun getDecibelDes(decibel: Float): String? {
    if (decibel == Float.MIN_VALUE || decibel < 0f || decibel > 150f) return null
    return decibelBands.first { decibel < it.first || it.first == 150f }.second
}
