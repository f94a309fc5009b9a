package app.stream

import android.view.Window
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows and hides system bars by WindowInsetsCompat.Type masks (1 status, 2 navigation,
 * 7 system bars). WindowInsetsControllerCompat picks the platform way for the running release.
 */
abstract class InsetsControllerBase(window: Window, decor: DecorViewHelper) {

    protected val controller = WindowInsetsControllerCompat(window, decor.decorView)

    /** Hidden bars come back for a moment on a swipe. */
    fun prepare() {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    fun show(types: Int) = controller.show(types)

    fun hide(types: Int) = controller.hide(types)
}
