/*
 * Tests MainActivity's Live TV screen: package and channel lists with search, playback of a
 * channel's sources with a move to the next source after repeated failures, the view built anew
 * after network loss, and fullscreen, overlay, back and picture-in-picture. Every source is a
 * data: URI with no video, so each playback attempt fails and the tests can count onPlayerError
 * calls against StreamSource.MAX_RETRIES. Playback retries are timed, so waitWithClock moves the
 * main looper's clock forward, whereas waitFor runs only what is already due.
 */
package com.norrarix.watch.ui.livetv

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.stream.StreamSource
import com.norrarix.watch.MainActivity
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.darkMode
import com.norrarix.watch.idle
import com.norrarix.watch.phoneBackend
import com.norrarix.watch.saveCode
import com.norrarix.watch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveTvFragmentTest {
    /**
     * Three channels in two packages, listed here out of package order.
     */
    private val backendData = phoneBackend + mapOf(
        "packages" to """[{"id":1,"name":"Sports"},{"id":2,"name":"News"}]""",
        "channels" to """[{"id":20,"name":"News 1","package_id":2},{"id":10,"name":"Sport 1","package_id":1},{"id":11,"name":"Sport 2","package_id":1}]""",
        // data: URIs hold no video, so each source fails at once
        "sources" to """[{"id":100,"channel_id":10,"name":"HD","url":"data:,source-0"},{"id":101,"channel_id":10,"name":"SD","url":"data:,source-1"}]""",
    )

    /**
     * darkMode comes before the build so AppCompat recreates nothing; waiting for all three
     * channels means each test begins with the lists loaded.
     */
    private fun start(): ActivityController<MainActivity> {
        saveCode()
        darkMode()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { list(controller.get(), R.id.channelsRecyclerView).adapter?.itemCount == 3 }
        return controller
    }

    private fun list(activity: MainActivity, id: Int) = activity.findViewById<RecyclerView>(id)

    /**
     * Advancing the looper 100 ms lets the RecyclerView lay out and bind its rows; the !! fails
     * the test if the row is still unbound.
     */
    private fun rowOf(list: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs the main looper with the clock moving, for the player's timed work. */
    private fun waitWithClock(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test
    fun listsPackagesAndChannelsAndSearchNarrowsEachList() = TestBackend(backendData).use {
        val activity = start().get()
        val packages = list(activity, R.id.packagesRecyclerView)
        val channels = list(activity, R.id.channelsRecyclerView)
        assertEquals(2, packages.adapter!!.itemCount)

        // The search is expected to ignore surrounding spaces and case: " sport " keeps both Sport
        // channels and "NEWS" keeps the News package.
        activity.findViewById<EditText>(R.id.etSearchChannels).setText(" sport ")
        activity.findViewById<EditText>(R.id.etSearchPackages).setText("NEWS")
        // No looper idle comes between setText and these counts, so the filtered counts are
        // expected at once.
        assertEquals(2, channels.adapter!!.itemCount)
        assertEquals(1, packages.adapter!!.itemCount)

        // Clearing both fields brings back the full lists of 3 channels and 2 packages.
        activity.findViewById<EditText>(R.id.etSearchChannels).setText("")
        activity.findViewById<EditText>(R.id.etSearchPackages).setText("")
        assertEquals(3, channels.adapter!!.itemCount)
        assertEquals(2, packages.adapter!!.itemCount)
    }

    @Test
    fun channelClickPlaysItsFirstSourceAndAFailedSourceGivesWayToTheNext() = TestBackend(backendData).use {
        val activity = start().get()
        // in package order: Sport 1, Sport 2, News 1 (the test backend gives every channel these sources)
        rowOf(list(activity, R.id.channelsRecyclerView), 1).performClick()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        // -1 means source 1 has not been reached yet; on the move to source 1 it takes the failure
        // count so far.
        var failures = 0
        var failuresBeforeNext = -1
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failures++ }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (mediaItem?.localConfiguration?.uri.toString() == "data:,source-1") failuresBeforeNext = failures
            }
        })
        waitFor { player.currentMediaItem != null }
        assertEquals("data:,source-0", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The loading view shows while the first source is tried.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading_container).visibility)

        // source 0 fails, is retried StreamSource.MAX_RETRIES times, and then source 1 plays
        waitWithClock { failuresBeforeNext >= 0 }
        // The first attempt plus MAX_RETRIES retries: with MAX_RETRIES of 2, source 0 would fail
        // three times before source 1 starts.
        assertEquals(1 + StreamSource.MAX_RETRIES, failuresBeforeNext)
    }

    @Test
    fun afterTheNetworkComesBackTheLoadingViewHidesOnceEverySourceHasFailed() = TestBackend(backendData).use {
        val activity = start().get()
        // the no-internet screen comes and goes: the Live TV view is built anew
        val network = ShadowNetwork.newInstance(1)
        activity.networkCallback!!.onLost(network)
        idle()
        activity.networkCallback!!.onAvailable(network)
        // The rebuilt view loads its own lists, so the three channels are awaited again before
        // clicking.
        waitFor { list(activity, R.id.channelsRecyclerView)?.adapter?.itemCount == 3 }
        rowOf(list(activity, R.id.channelsRecyclerView), 1).performClick()
        var failures = 0
        activity.findViewById<PlayerView>(R.id.playerView).player!!.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failures++ }
        })
        // Two sources each failing 1 + MAX_RETRIES times; once all have failed, the loading view
        // of the rebuilt screen must hide.
        waitWithClock { failures == 2 * (1 + StreamSource.MAX_RETRIES) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_container).visibility)
    }

    @Test
    fun playerControlsFullscreenOverlayBackAndPictureInPicture() = TestBackend(backendData).use {
        // The controller is kept for configurationChange.
        val controller = start()
        val activity = controller.get()
        val fullscreen = activity.findViewById<View>(R.id.exo_fullscreen)
        val content = activity.findViewById<View>(R.id.contentLayout)
        // A lambda, so each check reads the overlay's current visibility.
        val overlay = { activity.findViewById<View>(R.id.channels_overlay_root).visibility }
        // Back is followed by 400 ms of looper clock so delayed work posted by back handling can
        // run.
        val back = {
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }

        // Turning the phone enters fullscreen; the fullscreen button, shown only there, leaves it.
        RuntimeEnvironment.setQualifiers("+land")
        // Landscape enters fullscreen: the content is hidden, the fullscreen button shown, the
        // bottom bar and toolbar gone.
        controller.configurationChange()
        assertEquals(View.GONE, content.visibility)
        assertEquals(View.VISIBLE, fullscreen.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbar).visibility)

        activity.findViewById<View>(R.id.live_tv_menu).performClick()
        assertEquals(View.VISIBLE, overlay())
        // The overlay lists every package and channel: 2 and 3.
        assertEquals(2, list(activity, R.id.packages_overlay_recycler).adapter!!.itemCount)
        assertEquals(3, list(activity, R.id.channels_overlay_recycler).adapter!!.itemCount)

        // Back closes the overlay, then leaves fullscreen, and only then would leave the app.
        back()
        assertEquals(View.GONE, overlay())
        assertEquals(View.GONE, content.visibility)
        back()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavigation).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar).visibility)
        // Two backs were both used up by the overlay and fullscreen, so the activity is still
        // alive.
        assertFalse(activity.isFinishing)

        // Back from picture-in-picture in fullscreen; leaving fullscreen restores the fit mode.
        RuntimeEnvironment.setQualifiers("+port")
        // Portrait and then landscape again brings fullscreen back after back left it.
        controller.configurationChange()
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // The picture-in-picture button is pressed only after the package manager reports the
        // feature.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        activity.findViewById<View>(R.id.live_tv_pip).performClick()
        assertTrue(activity.isInPictureInPictureMode)
        // The test reports entering and leaving picture-in-picture itself; afterwards fullscreen
        // is still on, with the content hidden.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals(View.GONE, content.visibility)
        fullscreen.performClick()
        assertEquals(View.VISIBLE, content.visibility)
        // Leaving fullscreen leaves the player in fit mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, activity.findViewById<PlayerView>(R.id.playerView).resizeMode)
    }
}
