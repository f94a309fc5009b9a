package app.stream

import android.view.Window

/** The system bars controller for API 30 and later (WindowInsetsController). */
class InsetsControllerApi30(window: Window, decor: DecorViewHelper) : InsetsControllerBase(window, decor)
