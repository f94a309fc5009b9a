package app.stream

import android.view.MenuItem
import androidx.navigation.NavOptions
import com.google.android.material.navigation.NavigationBarView
import com.norrarix.watch.MainActivity

/**
 * Bottom bar selection: navigates to the item's destination (single top, popping to the start so
 * the stack does not grow), records it, moves the pill (animated after the first selection) and
 * lifts the item while dimming the others. A reselection does nothing.
 */
class NavItemSelectionListener(private val activity: MainActivity) :
    NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val nav = activity.navController ?: return false
        if (nav.currentDestination?.id != item.itemId) {
            nav.navigate(
                item.itemId, null,
                NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(nav.graph.startDestinationId, false).build()
            )
        }
        activity.currentNavItemId = item.itemId
        activity.moveNavPillIndicator(navItemPosition(item.itemId), !activity.firstNavSelection)
        activity.firstNavSelection = false
        NAV_ITEMS.forEach { activity.animateNavItem(it, it == item.itemId) }
        return true
    }

    override fun onNavigationItemReselected(item: MenuItem) {}
}
