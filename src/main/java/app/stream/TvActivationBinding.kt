package app.stream

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Binding of the TV activation screen in both its forms: kind 13 is TvActivationFragment (the
 * fourth slot holds the logo), kind 2 is TvActivationActivity (it holds the progress bar).
 */
class TvActivationBinding(
    val root: LinearLayout,
    val btnActivate: Button,
    val etCode: EditText,
    val accessoryView: View,
    val kind: Int,
)
