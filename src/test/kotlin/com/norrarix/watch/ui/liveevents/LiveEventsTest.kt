/*
 * Tests the live events screen on phone and TV against TestBackend. The phone tests open the
 * second bottom tab: the matches URL comes from the settings record and is stored, together with
 * the leagues URL, in the app_config preferences; a settings record without a URL ends in the
 * empty message. The TV test starts from a URL already stored in app_config, holds the server's
 * answer behind a latch to see the loading state, then releases it and checks the list and its
 * focus.
 */
package com.norrarix.watch.ui.liveevents

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.TvMainActivity
import com.norrarix.watch.TestBackend
import com.norrarix.watch.phoneBackend
import com.norrarix.watch.startMain
import com.norrarix.watch.saveCode
import com.norrarix.watch.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Two matches; the row checks read the first, Reds against Blues with status Live.
 */
private const val MATCHES = """[{"id":1,"home_team":"Reds","away_team":"Blues","match_time":"20:00","status":"Live"},
    {"id":2,"home_team":"Greens","away_team":"Whites","match_time":"22:00","status":"Soon"}]"""

@RunWith(RobolectricTestRunner::class)
class LiveEventsTest {
    /** The phone UI's second tab, as a user opens it. */
    private fun openLiveEvents(): View {
        val activity = startMain()
        activity.binding.bottomNavigation.findViewById<View>(R.id.liveEventsFragment).performClick()
        waitFor { activity.findViewById<View>(R.id.eventsLoading) != null }
        return activity.findViewById<View>(R.id.eventsEmpty).rootView
    }

    /**
     * A getter, so each use fetches the app_config preferences of the current test's application.
     */
    private val config get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE)

    @Test
    fun phoneListsTheMatchesAtTheSettingsUrlAndStoresIt() = TestBackend(
        phoneBackend + mapOf("settings" to """[{"matches_api_url":"/api/collections/matches/records","leagues_api_url":"/l"}]""", "matches" to MATCHES)
    ).use {
        saveCode()
        val view = openLiveEvents()
        val list = view.findViewById<RecyclerView>(R.id.matchesRecyclerView)
        // Both conditions are awaited, because the rows and the loading view are updated after the
        // request returns from another thread.
        waitFor { list.adapter!!.itemCount == 2 && view.findViewById<View>(R.id.eventsLoading).visibility == View.GONE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.eventsEmpty).visibility)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Reds", row.findViewById<TextView>(R.id.homeTeam).text.toString())
        assertEquals("Live", row.findViewById<TextView>(R.id.matchStatus).text.toString())
        assertEquals("/api/collections/matches/records", config.getString("matches_url", null))
        assertEquals("/l", config.getString("leagues_url", null))
    }

    @Test
    fun phoneShowsTheEmptyMessageWhenMatchesFailToLoad() = TestBackend(phoneBackend + mapOf("settings" to "[{}]")).use {
        saveCode()
        val view = openLiveEvents()
        waitFor { view.findViewById<View>(R.id.eventsEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.eventsLoading).visibility)
    }

    @Test
    fun tvShowsTheLoadingAnimationThenTheMatchesAndFocusesTheList() = TestBackend(mapOf("matches" to MATCHES)).use { backend ->
        saveCode()
        // a stored URL is used as it is: the backend here has no settings record
        config.edit().putString("matches_url", "/api/collections/matches/records").commit()
        // The latch holds each request on the server's thread for up to 10 seconds; the wrapper
        // then passes it to the original dispatcher, so the answer itself is unchanged.
        val gate = CountDownLatch(1)
        val served = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = served.also { gate.await(10, TimeUnit.SECONDS) }.dispatch(request)
        }
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.liveEventsCard).performClick()
        // Running the click's UI work while the request is still held lets the progress bar be
        // seen visible.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.findViewById<View>(R.id.matchesRecyclerView).rootView
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.progressBar).visibility)

        // Releasing the latch lets the held request be answered.
        gate.countDown()
        val list = view.findViewById<RecyclerView>(R.id.matchesRecyclerView)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.progressBar).visibility)
        // Once loaded, the list takes focus.
        assertTrue(list.hasFocus())
    }
}
