/*
 * Runs the app's start as the system would under Robolectric: it checks the Application class,
 * resolves the launcher activity through the package manager, builds it with the launch intent and
 * idles the main looper. It then draws the activity and, centred over it, the latest dialog into a
 * bitmap saved as target/start.png, and only then asserts the splash and its showing agreement
 * dialog, so the image exists even when the assertions fail.
 */
package com.elmemex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.elmemex.ad.SplashActivity
import com.elmemex.base_library.AgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start as Android does it: the Application, then the manifest's launcher activity.
 * The README's start command runs this test and looks at target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun startShowsTheSplashWithTheAgreement() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is AppApplication)
        // Taken from the manifest, so whatever activity is declared as launcher is started; the
        // assertion below pins it to SplashActivity.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        println("start: reached ${activity.javaClass.name}, showing ${dialog?.javaClass?.name}")

        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        root.draw(canvas)
        // A dialog has its own window, so it is drawn separately, offset to the middle of the
        // activity's window.
        dialog?.window?.decorView?.let {
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertEquals(SplashActivity::class.java, activity.javaClass)
        assertTrue(dialog is AgreementDialog && dialog.isShowing)
    }
}
