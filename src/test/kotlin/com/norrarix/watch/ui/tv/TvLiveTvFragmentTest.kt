package com.norrarix.watch.ui.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.TvMainActivity
import com.norrarix.watch.saveCode
import com.norrarix.watch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TvLiveTvFragmentTest {
    private fun rowOf(list: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A D-pad key through the window, as the device hands it in (focus moves there). */
    private fun press(activity: TvMainActivity, key: Int) {
        val root = activity.window.decorView.viewRootImpl
        root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dpadWalksTheChannelRowsAndPlaysTheFirstSourceOfTheChosenOne() {
        TestBackend(mapOf(
            "packages" to """[{"id":1,"name":"Sports"},{"id":2,"name":"News"}]""",
            "channels" to """[{"id":20,"name":"News 1","package_id":2},{"id":10,"name":"Sport 1","package_id":1},{"id":11,"name":"Sport 2","package_id":1}]""",
            "sources" to """[{"id":100,"channel_id":11,"name":"HD","url":"data:,hd"},{"id":101,"channel_id":11,"name":"SD","url":"data:,sd"}]""",
        )).use { backend ->
            saveCode()
            // the window has focus, as on a device, so that keys reach it
            val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().windowFocusChanged(true).get()
            activity.findViewById<View>(R.id.liveTvCard).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val channels = activity.findViewById<RecyclerView>(R.id.tvChannelsRecyclerView)
            val packages = activity.findViewById<RecyclerView>(R.id.tvPackagesRecyclerView)
            waitFor { channels.adapter!!.itemCount == 3 }
            assertEquals(2, packages.adapter!!.itemCount)
            assertEquals(LockEdgeLinearLayoutManager::class.java, channels.layoutManager!!.javaClass)

            val focused = { activity.window.decorView.findFocus() }
            // Rows in package order: Sport 1, Sport 2, News 1. Focus starts on the first row; down
            // walks the rows and stops at the last.
            assertEquals(rowOf(channels, 0), focused())
            repeat(3) { press(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
            assertEquals(rowOf(channels, 2), focused())
            press(activity, KeyEvent.KEYCODE_DPAD_UP)
            assertEquals(rowOf(channels, 1), focused())

            // Center on a row plays its channel's first source.
            press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
            val player = activity.findViewById<PlayerView>(R.id.tvPlayerView).player as ExoPlayer
            waitFor { player.currentMediaItem != null }
            assertEquals("data:,hd", player.currentMediaItem!!.localConfiguration!!.uri.toString())
            val sourcesRequest = generateSequence { backend.server.takeRequest(0, TimeUnit.SECONDS) }.last()
            assertEquals("(channel_id='11')", sourcesRequest.requestUrl!!.queryParameter("filter"))

            // Choosing a package narrows the channels to it.
            rowOf(packages, 0).performClick()
            assertEquals(2, channels.adapter!!.itemCount)

            // The player goes with the fragment: back to TV home.
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(player.isReleased)
        }
    }
}
