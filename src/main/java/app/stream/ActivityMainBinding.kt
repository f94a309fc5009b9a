/*
 * Inflates activity_main with no parent and looks up its required children by id one after
 * another: the bottom bar, the pill, the drawer menu and the toolbar. The inflated root is cast to
 * DrawerLayout and fills both root and drawerLayout. If any lookup returns null, it throws a
 * NullPointerException naming the first id not found.
 */
package app.stream

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.norrarix.watch.R

/** Binding of activity_main: the drawer root, the toolbar, the bottom bar with its pill, the drawer menu. */
class ActivityMainBinding(
    val root: DrawerLayout,
    val bottomNavigation: BottomNavigationView,
    val drawerLayout: DrawerLayout,
    val navPillIndicator: View,
    val navigationView: NavigationView,
    val toolbar: Toolbar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val view = inflater.inflate(R.layout.activity_main, null, false)
            // Holds the id being looked up, so the exception at the end names the one that failed.
            var missingId = R.id.bottomNavigation
            val bottomNavigation = ViewLookup.findChildViewById(missingId, view) as BottomNavigationView?
            if (bottomNavigation != null) {
                missingId = R.id.navPillIndicator
                val navPillIndicator = ViewLookup.findChildViewById(missingId, view)
                if (navPillIndicator != null) {
                    missingId = R.id.navigationView
                    val navigationView = ViewLookup.findChildViewById(missingId, view) as NavigationView?
                    if (navigationView != null) {
                        missingId = R.id.toolbar
                        val toolbar = ViewLookup.findChildViewById(missingId, view) as Toolbar?
                        if (toolbar != null) {
                            val root = view as DrawerLayout
                            return ActivityMainBinding(root, bottomNavigation, root, navPillIndicator, navigationView, toolbar)
                        }
                    }
                }
            }
            // Reached only when a lookup returned null; getResourceName turns the id into its
            // package:type/name form.
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
    }
}
