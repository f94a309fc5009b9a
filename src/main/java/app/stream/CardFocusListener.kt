package app.stream

import android.view.View
import androidx.fragment.app.Fragment

/** Kind 4: a TV home card grows while it has focus and shrinks back on blur. */
class CardFocusListener(private val fragment: Fragment, private val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.1f else 1f
        v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
    }
}
