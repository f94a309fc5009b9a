package app.stream

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.norrarix.watch.MainActivity

/** Kind 0 (MainActivity): clears the window overlays once the drawer has closed. */
class DrawerListener(private val activity: MainActivity, private val kind: Int) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerClosed(drawerView: View) {
        activity.clearWindowOverlays()
    }
}
