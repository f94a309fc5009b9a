package app.stream

import android.os.Bundle
import androidx.navigation.NavArgs

/** StandingsFragment's nav arguments, under the nav graph's argument names. */
class StandingsArgs(val leagueName: String, val leagueId: Int, val season: Int) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply {
        putString("leagueName", leagueName)
        putInt("leagueId", leagueId)
        putInt("season", season)
    }

    companion object {
        /** navArgs() finds this static method by reflection. */
        @JvmStatic
        fun fromBundle(bundle: Bundle): StandingsArgs =
            StandingsArgs(bundle.getString("leagueName").orEmpty(), bundle.getInt("leagueId"), bundle.getInt("season"))
    }
}
