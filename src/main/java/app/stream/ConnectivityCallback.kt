package app.stream

import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import com.norrarix.watch.MainActivity
import com.norrarix.watch.R

/**
 * Kind 0 (MainActivity): a lost network shows the no-internet screen with the bottom bar and the
 * pill hidden; a network coming back hides it. Both run on the main thread.
 */
class ConnectivityCallback(private val activity: MainActivity, private val kind: Int) : ConnectivityManager.NetworkCallback() {

    override fun onLost(network: Network) {
        activity.runOnUiThread {
            val nav = activity.navController ?: return@runOnUiThread
            val current = nav.currentDestination?.id
            if (activity.isDestroyed || current == R.id.noInternetFragment || current == R.id.securityWarningFragment) {
                return@runOnUiThread
            }
            nav.navigate(R.id.noInternetFragment)
            activity.binding.bottomNavigation.visibility = View.GONE
            activity.binding.navPillIndicator.visibility = View.GONE
        }
    }

    override fun onAvailable(network: Network) {
        activity.runOnUiThread {
            if (!activity.isDestroyed) activity.hideNoInternetScreen()
        }
    }
}
