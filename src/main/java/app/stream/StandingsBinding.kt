package app.stream

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton

/** The views of fragment_standings that StandingsFragment keeps; it casts them back where needed. */
class StandingsBinding(
    val root: SwipeRefreshLayout,
    emptyView: TextView,
    leagueTitle: TextView,
    progressBar: ProgressBar,
    retryButton: MaterialButton,
    standingsRecyclerView: RecyclerView,
) {
    val emptyView: View = emptyView
    val leagueTitle: View = leagueTitle
    val progressBar: View = progressBar
    val retryButton: View = retryButton
    val standingsRecyclerView: View = standingsRecyclerView
}
