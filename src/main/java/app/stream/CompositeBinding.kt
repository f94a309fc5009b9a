package app.stream

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

/** Binding of fragment_security_warning (kind 12): the app list, the exit button and the count. */
class CompositeBinding(
    val root: ConstraintLayout,
    val listView: RecyclerView,
    val actionButton: MaterialButton,
    val countText: TextView,
    private val kind: Int
)
