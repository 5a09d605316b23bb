/*
 * Checks that an activity sent to the background and brought back starts SplashActivityAD:
 * Robolectric records no started activity after the first setup, then the splash after pause,
 * stop, start and resume.
 */
package com.elmemex.ad

import com.ixravo.module_decibel.ui.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotStartTest {

    @Test
    fun comingBackFromTheBackgroundShowsTheSplashAd() {
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val activity = controller.get()
        assertNull(shadowOf(activity).nextStartedActivity)
        controller.pause().stop()
        controller.start().resume()
        assertEquals(SplashActivityAD::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
