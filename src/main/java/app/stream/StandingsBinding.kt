package app.stream

import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton

/** The views of fragment_standings that StandingsFragment keeps. */
class StandingsBinding(
    val root: SwipeRefreshLayout,
    val emptyView: TextView,
    val leagueTitle: TextView,
    val progressBar: ProgressBar,
    val retryButton: MaterialButton,
    val standingsRecyclerView: RecyclerView,
)
