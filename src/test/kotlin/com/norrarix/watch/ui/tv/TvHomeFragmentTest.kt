/*
 * Launches TvMainActivity after saveCode() and checks that it opens on the TV home destination. It
 * then checks that the focused card is scaled to 1.1 while the other is at 1, and that clicking
 * each card navigates to its screen. The main looper is idled between steps so that posted focus
 * work and navigation can run.
 */
package com.norrarix.watch.ui.tv

import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.TvMainActivity
import com.norrarix.watch.saveCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TvHomeFragmentTest {
    /**
     * The settings row names the matches and leagues endpoints, and every other collection is an
     * empty array.
     */
    private val backend = mapOf(
        "settings" to """[{"matches_api_url":"/api/collections/matches/records","leagues_api_url":"/api/collections/leagues/records"}]""",
        "packages" to "[]", "channels" to "[]", "matches" to "[]",
    )

    /**
     * Advances the paused main looper by one second of simulated time, so posted tasks and scale
     * changes can finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun savedCodeOpensHomeWhereFocusGrowsACardAndEachCardOpensItsScreen() = TestBackend(backend).use {
        saveCode()
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.tvNavHostFragment) as NavHostFragment).navController
        // This is checked before any idle, so the home destination must already be current once
        // setup() returns.
        assertEquals(R.id.tvHomeFragment, nav.currentDestination!!.id)

        idle()
        val liveTv = activity.findViewById<View>(R.id.liveTvCard)
        val liveEvents = activity.findViewById<View>(R.id.liveEventsCard)
        assertTrue(liveTv.hasFocus())
        assertEquals(1.1f, liveTv.scaleX, 0.01f)
        liveEvents.requestFocus()
        idle()
        assertEquals(1.1f, liveEvents.scaleY, 0.01f)
        // Moving focus away from the first card puts its scale back to 1.
        assertEquals(1f, liveTv.scaleY, 0.01f)

        for ((card, screen) in listOf(R.id.liveTvCard to R.id.tvLiveTvFragment, R.id.liveEventsCard to R.id.tvLiveEventsFragment)) {
            activity.findViewById<View>(card).performClick()
            idle()
            assertEquals(screen, nav.currentDestination!!.id)
            // Popping back returns to home, so the next card in the list can be clicked in the
            // same activity.
            nav.popBackStack()
            idle()
        }
    }
}
