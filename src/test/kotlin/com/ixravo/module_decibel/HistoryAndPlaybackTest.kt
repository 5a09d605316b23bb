/*
 * Robolectric tests of the history list and the playback screen. The first inserts DecibelInfo
 * rows straight into the shared database and checks that HistoryFragment's list follows it: newest
 * first, remark edits, opening playback, deleting a row and clearing all. The others open
 * PlayRecordingActivity for a record whose /records/<time> path has media info, or an exception,
 * registered with ShadowMediaPlayer, then check button state, seek bar, played time and failure
 * toasts.
 */
package com.ixravo.module_decibel

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.activity.PlayRecordingActivity
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoryAndPlaybackTest {

    private val db get() = DecibelDBManager.getInstance()

    /**
     * All records share levels and a 3000 ms duration; time is both the dateTime and the end of
     * the file path, tying a player's data source to its record.
     */
    private fun record(time: Long, remark: String = "备注$time") =
        DecibelInfo(40f, 80f, 60f, "/records/$time", "吵闹", remark, time, 3000)

    /**
     * Advances the clock 100 ms instead of only idling, so work posted with a short delay also
     * runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Before
    fun clean() = db.deleteAll()

    @Test
    fun historyListsNewestFirstAndFollowsTheDatabase() {
        db.insert(record(1000))
        db.insert(record(2000))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val page = home.supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().single()
        val list = page.requireView().findViewById<RecyclerView>(R.id.historyRecyclerView)
        // Scrolls first, because the RecyclerView binds only positions on screen and
        // findViewHolderForAdapterPosition returns null for the rest.
        fun row(position: Int): android.view.View {
            list.scrollToPosition(position)
            idle()
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun remark(position: Int) = row(position).findViewById<TextView>(R.id.currentDecibel).text.toString()
        fun editRemark(text: String) {
            row(0).performClick()
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.modificationRemarks).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.editText).setText(text)
            dialog.findViewById<TextView>(R.id.confirm).performClick()
            idle()
        }
        idle()
        assertEquals("备注2000", remark(0))
        // Inserted while the page is showing; the list picks it up without reopening.
        db.insert(record(3000))
        idle()
        assertEquals("备注3000", remark(0))

        // An empty remark keeps the old one.
        editRemark("")
        assertEquals("备注3000", remark(0))
        editRemark("客厅")
        assertEquals("客厅", remark(0))
        // getAllDecibel is oldest first, as the order after the delete shows, so last() is the
        // 3000 record shown at row 0.
        assertEquals("客厅", db.getAllDecibel().last().remark)

        row(0).findViewById<TextView>(R.id.decibelView).performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(PlayRecordingActivity::class.java.name, play.component?.className)
        assertEquals(3000L, (play.getSerializableExtra("decibel_info") as DecibelInfo).dateTime)

        // Position 1 is the 2000 record, between 3000 and 1000; once it is deleted, 1000 moves up
        // to position 1.
        row(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.deleteRecord).performClick()
        idle()
        assertEquals(listOf(1000L, 3000L), db.getAllDecibel().map { it.dateTime })
        assertEquals("备注1000", remark(1))

        // Clearing all waits for the confirmation dialog's positive button.
        page.requireView().findViewById<android.view.View>(R.id.cleanAll).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, db.itemCount)
        assertEquals(1, list.adapter!!.itemCount) // the ad row stays
    }

    private fun player(time: Long, media: ShadowMediaPlayer.MediaInfo?): PlayRecordingActivity {
        media?.let { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/records/$time"), it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayRecordingActivity::class.java)
            .putExtra(PlayRecordingActivity.DECIBEL_INFO, record(time))
        return Robolectric.buildActivity(PlayRecordingActivity::class.java, intent).setup().get()
    }

    @Test
    fun playbackRunsToTheEndAndResets() {
        // For a 3000 ms file, 4 s of looper time reaches the end: the button is deselected,
        // progress is full at 100 and the played time reads 00:03.
        val activity = player(3000, ShadowMediaPlayer.MediaInfo(3000, 0))
        idle()
        val button = activity.findViewById<TextView>(R.id.playButton)
        button.performClick()
        assertTrue(button.isSelected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(button.isSelected)
        assertEquals(100, activity.findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals("00:03", activity.findViewById<TextView>(R.id.played).text.toString())
    }

    @Test
    fun playbackTellsAFailureToLoadOrToPlay() {
        var loading: ShadowMediaPlayer? = null
        // Keeps the shadow of each new MediaPlayer so errors can be raised on it; loading ends up
        // as the latest one created.
        ShadowMediaPlayer.setCreateListener { _, shadow -> loading = shadow }
        // MediaInfo(3000, 60_000) delays preparation by 60 s, so a play click before then is
        // refused with the play-failure toast; the error raised next gives the load failure.
        player(4000, ShadowMediaPlayer.MediaInfo(3000, 60_000))
            .findViewById<TextView>(R.id.playButton).performClick()
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast())
        loading!!.invokeErrorListener(1, 0)
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast())

        // an error while playing: the controls reset, and play is refused as for a failed load
        val button = player(5000, ShadowMediaPlayer.MediaInfo(3000, 0)).findViewById<TextView>(R.id.playButton)
        idle()
        button.performClick()
        // loading now holds the second activity's player, created after the first.
        loading!!.invokeErrorListener(1, 0)
        assertFalse(button.isSelected)
        button.performClick()
        assertFalse(button.isSelected)
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast())

        // a recording whose file is gone opens with the load failure
        ShadowMediaPlayer.addException(DataSource.toDataSource("/records/6000"), IOException("gone"))
        // With no media info and an IOException registered for the path, opening the screen alone
        // shows the load failure.
        player(6000, null)
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast())
    }
}
