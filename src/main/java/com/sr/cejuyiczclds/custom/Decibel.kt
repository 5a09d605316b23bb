package com.sr.cejuyiczclds.custom

/**
 * The last level SoundActivity measured, in dB.
 */
object Decibel {
    var level: Float = 0f
}
