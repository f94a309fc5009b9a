package app.stream

import android.view.Window

/** The system bars controller for API 26 to 29 (system UI flags). */
class InsetsControllerApi26(window: Window, decor: DecorViewHelper) : InsetsControllerBase(window, decor)
