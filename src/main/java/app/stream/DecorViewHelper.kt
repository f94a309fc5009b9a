package app.stream

import android.view.View

/** The window's decor view, handed to the insets controllers. */
class DecorViewHelper(val decorView: View)
