package app.stream

import android.view.Window
import androidx.core.view.WindowCompat

/** Whether the window's content fits inside the system bars. */
object WindowCompatHelper {
    fun setDecorFitsSystemWindows(window: Window, fits: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, fits)
    }
}
