package app.stream

import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton

/** Binding of fragment_no_internet. */
class FragmentNoInternetBinding(val root: ConstraintLayout, val retryButton: MaterialButton)
