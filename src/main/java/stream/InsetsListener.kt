package stream

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Kind 10 (the drawer layout): pads the drawer's content by the system bars. */
class InsetsListener(private val kind: Int) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        (v as ViewGroup).getChildAt(0)?.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
