package app.stream

import android.view.Window

/** The system bars controller for releases before API 26 (system UI flags). */
class InsetsControllerLegacy(window: Window, decor: DecorViewHelper) : InsetsControllerBase(window, decor)
