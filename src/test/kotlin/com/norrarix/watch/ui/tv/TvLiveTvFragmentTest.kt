package com.norrarix.watch.ui.tv

import android.os.Looper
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

    @Test
    fun listsTheChannelsAndPlaysTheFirstSourceOfTheChosenOne() {
        TestBackend(mapOf(
            "packages" to """[{"id":1,"name":"Sports"},{"id":2,"name":"News"}]""",
            "channels" to """[{"id":20,"name":"News 1","package_id":2},{"id":10,"name":"Sport 1","package_id":1}]""",
            "sources" to """[{"id":100,"channel_id":10,"name":"HD","url":"data:,hd"},{"id":101,"channel_id":10,"name":"SD","url":"data:,sd"}]""",
        )).use { backend ->
            saveCode()
            val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.liveTvCard).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val channels = activity.findViewById<RecyclerView>(R.id.tvChannelsRecyclerView)
            val packages = activity.findViewById<RecyclerView>(R.id.tvPackagesRecyclerView)
            waitFor { channels.adapter!!.itemCount == 2 }
            assertEquals(2, packages.adapter!!.itemCount)
            assertEquals(LockEdgeLinearLayoutManager::class.java, channels.layoutManager!!.javaClass)

            // Choosing a package narrows the channels to it; choosing a channel plays its first source.
            rowOf(packages, 0).performClick()
            assertEquals(1, channels.adapter!!.itemCount)
            rowOf(channels, 0).findViewById<View>(R.id.live_tv_channel_name).performClick()
            val player = activity.findViewById<PlayerView>(R.id.tvPlayerView).player as ExoPlayer
            waitFor { player.currentMediaItem != null }
            assertEquals("data:,hd", player.currentMediaItem!!.localConfiguration!!.uri.toString())
            val sourcesRequest = generateSequence { backend.server.takeRequest(0, TimeUnit.SECONDS) }.last()
            assertEquals("(channel_id='10')", sourcesRequest.requestUrl!!.queryParameter("filter"))

            // The player goes with the fragment: back to TV home.
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(player.isReleased)
        }
    }
}
