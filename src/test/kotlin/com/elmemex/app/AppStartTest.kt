package com.elmemex.app

import android.os.Looper
import com.elmemex.ad.SplashActivity
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.AgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsTheSplashWithTheAgreement() {
        assertTrue(RuntimeEnvironment.getApplication() is AppApplication)
        assertEquals(SplashActivity::class.java, ActivityEntrance.SplashActivity.cls)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is AgreementDialog && dialog.isShowing)
    }
}
