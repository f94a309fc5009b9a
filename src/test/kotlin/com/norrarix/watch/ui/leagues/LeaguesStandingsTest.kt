/*
 * Follows a user from the leagues tab into one league's standings. TestBackend keeps a reference
 * to the mutable records map and reads it on every request, so replacing "standings" partway
 * through changes what the next request gets. The first answer is empty and must show the empty
 * view with a retry button; after retry the rows appear in rank order. The requests recorded by
 * the server are read back to check the filter sent for the chosen league and season.
 */
package com.norrarix.watch.ui.leagues

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.phoneBackend
import com.norrarix.watch.startMain
import com.norrarix.watch.saveCode
import com.norrarix.watch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaguesStandingsTest {
    /**
     * Starts from phoneBackend, replacing settings and leagues, with "standings" as an empty
     * array; the map is mutable so the test can swap that array later.
     */
    private val records = (phoneBackend + mapOf(
        "settings" to """[{"matches_api_url":"/m","leagues_api_url":"/api/collections/leagues/records"}]""",
        "leagues" to """[{"id":39,"name":"Premier League","season":2024},{"id":140,"name":"La Liga","season":2023}]""",
        "standings" to "[]",
    )).toMutableMap()

    @Test
    fun leagueOpensItsStandingsWhoseEmptyAnswerOffersRetry() = TestBackend(records).use { backend ->
        saveCode()
        val activity = startMain()
        activity.binding.bottomNavigation.findViewById<View>(R.id.leaguesFragment).performClick()
        val nav = activity.navController!!
        // Waiting for position 1 makes sure both leagues are bound before the first is clicked.
        waitFor { activity.findViewById<RecyclerView>(R.id.leaguesRecyclerView)?.findViewHolderForAdapterPosition(1) != null }
        val leagues = activity.findViewById<RecyclerView>(R.id.leaguesRecyclerView)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.leaguesEmpty).visibility)
        leagues.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        waitFor { nav.currentDestination?.id == R.id.standingsFragment && activity.findViewById<View>(R.id.retryButton)?.visibility == View.VISIBLE }
        val args = nav.currentBackStackEntry!!.arguments!!
        // The navigation arguments carry the clicked league's name, id and season: "Premier
        // League", 39 and 2024.
        assertEquals(listOf("Premier League", 39, 2024), listOf(args.getString("leagueName"), args.getInt("leagueId"), args.getInt("season")))
        assertEquals("Premier League", activity.findViewById<TextView>(R.id.leagueTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        // One takeRequest per recorded request drains the server's queue; for league 39 and season
        // 2024 the filter expected is "(league_id='39' && season='2024')".
        val asked = (1..backend.server.requestCount).map { backend.server.takeRequest().requestUrl!! }
        assertTrue(asked.any { it.pathSegments[2] == "standings" && it.queryParameter("filter") == "(league_id='39' && season='2024')" })

        // The records come rank 2 first, so the assertion below shows that the list is ordered by
        // rank and not by the order the server sent.
        records["standings"] = """[{"id":2,"league_id":39,"season":2024,"rank":2,"team":"Blues","played":10,"points":20},
            {"id":1,"league_id":39,"season":2024,"rank":1,"team":"Reds","played":10,"points":25}]"""
        // Retry requests the standings again and so reads the replaced array.
        activity.findViewById<View>(R.id.retryButton).performClick()
        val table = activity.findViewById<RecyclerView>(R.id.standingsRecyclerView)
        waitFor { table.visibility == View.VISIBLE && table.findViewHolderForAdapterPosition(1) != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retryButton).visibility)
        // rows in rank order
        assertEquals("Reds", table.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.standingTeam).text.toString())
    }
}
