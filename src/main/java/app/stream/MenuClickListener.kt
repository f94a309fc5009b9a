package app.stream

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.view.GravityCompat
import com.norrarix.watch.MainActivity

/** Toolbar icons: kind 0 (menu) opens the drawer, kind 1 (settings) opens the app's system settings page. */
class MenuClickListener(private val activity: MainActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> activity.binding.drawerLayout.openDrawer(GravityCompat.START)
            1 -> try {
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            } catch (_: Exception) {}
        }
    }
}
