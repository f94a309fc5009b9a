package app.stream

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView

/** The views of fragment_tv_live_events that TvLiveEventsFragment keeps. */
class TvLiveEventsBinding(
    val root: ConstraintLayout,
    val matchesRecyclerView: RecyclerView,
    val progressBar: LottieAnimationView,
)
