package app.stream

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.card.MaterialCardView

/** Binding of fragment_tv_home (kind 10): the two cards and the logo. */
class TvHomeBinding(
    val root: ConstraintLayout,
    val liveEventsCard: MaterialCardView,
    val liveTvCard: MaterialCardView,
    val logoApp: ImageView,
    val kind: Int = 10,
)
