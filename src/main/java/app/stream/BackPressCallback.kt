package app.stream

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.navigation.fragment.NavHostFragment
import com.norrarix.watch.MainActivity
import com.norrarix.watch.R

/**
 * Back, by kind: 1 (MainActivity) closes an open drawer, else hands back on to Live TV's own handler
 * while it is fullscreen (it closes its overlay or leaves fullscreen), else leaves the no-internet
 * screen or goes back in the graph, else leaves the app; 4 (TvMainActivity) goes back in the TV
 * graph, else finishes.
 */
class BackPressCallback(private val activity: AppCompatActivity, private val kind: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (kind) {
            1 -> {
                val main = activity as MainActivity
                val nav = main.navController
                when {
                    main.binding.drawerLayout.isDrawerOpen(GravityCompat.START) ->
                        main.binding.drawerLayout.closeDrawer(GravityCompat.START)
                    main.fullscreenState == true -> {
                        isEnabled = false
                        activity.onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                    nav?.currentDestination?.id == R.id.noInternetFragment -> main.hideNoInternetScreen()
                    nav != null && nav.popBackStack() -> {
                        // Back on a tab: the bar follows (a reselection when it is already checked)
                        val id = nav.currentDestination?.id
                        if (id in NAV_ITEMS) main.binding.bottomNavigation.selectedItemId = id!!
                    }
                    else -> activity.finish()
                }
            }
            4 -> {
                val host = activity.supportFragmentManager.primaryNavigationFragment as? NavHostFragment
                if (host?.navController?.popBackStack() != true) activity.finish()
            }
        }
    }
}
