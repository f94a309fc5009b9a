package app.stream

import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.norrarix.watch.MainActivity
import com.norrarix.watch.R

/**
 * The MainActivity's posted work, by kind: 7, 6, 9 place the pill under the current item without
 * animation; 1 lifts the current item and dims the others; 0, 3, 4, 5, 10 finish clearing the
 * window overlays and the drawer scrim; 8 shows the Telegram prompt.
 */
class ActivityRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {

    override fun run() {
        if (activity.isDestroyed) return
        val binding = activity.binding
        when (kind) {
            6, 7, 9 -> activity.moveNavPillIndicator(navItemPosition(activity.currentNavItemId), false)
            1 -> {
                activity.resetNavItemScales()
                NAV_ITEMS.forEach { activity.animateNavItem(it, it == activity.currentNavItemId) }
            }
            0, 10 -> activity.clearWindowOverlays()
            3, 4 -> binding.drawerLayout.invalidate()
            5 -> {
                (activity.window.decorView as? ViewGroup)?.overlay?.clear()
                binding.drawerLayout.requestLayout()
            }
            8 -> showTelegramPrompt()
        }
    }

    // Counts each showing; "Don't show again" stops it for good (MainActivity reads both keys).
    private fun showTelegramPrompt() {
        val prefs = activity.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
        prefs.edit().putInt("telegram_show_count", prefs.getInt("telegram_show_count", 0) + 1).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.phone_telegram_title)
            .setMessage(R.string.phone_telegram_message)
            .setPositiveButton(R.string.phone_telegram_join) { _, _ ->
                activity.onNavigationItemSelected(activity.binding.navigationView.menu.findItem(R.id.nav_telegram))
            }
            .setNegativeButton(R.string.phone_telegram_later, null)
            .setNeutralButton(R.string.phone_telegram_never) { _, _ ->
                prefs.edit().putBoolean("telegram_permanently_dismissed", true).apply()
            }
            .show()
    }
}

/** The bottom bar's items, in menu order. */
internal val NAV_ITEMS = listOf(R.id.liveTvFragment, R.id.liveEventsFragment, R.id.leaguesFragment)

internal fun navItemPosition(itemId: Int): Int = NAV_ITEMS.indexOf(itemId).coerceAtLeast(0)
