/*
 * Robolectric tests of the phone shell in MainActivity, each run with a saved code and
 * TestBackend. They cover the bottom bar and its pill indicator, and the toolbar icons and drawer
 * along with Back handling. They also cover the Telegram prompt's show limit and opt-out. Finally,
 * they check how losing the network and fullscreen mode hide and restore the bars and the drawer.
 */
package com.norrarix.watch

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class PhoneShellTest {
    /**
     * The same preferences file the app uses for the saved code and the prompt counters.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before
    fun activated() = saveCode()

    @Test
    fun bottomBarOpensEachTabWithThePillUnderItAndNoStackGrowth() = TestBackend(phoneBackend).use {
        val activity = startMain()
        val bar = activity.binding.bottomNavigation
        val pill = activity.binding.navPillIndicator
        val nav = activity.navController!!
        // Expected pill offset: the bar is split into three equal slots and the pill is centred in
        // one. With a 300 px bar and a 60 px pill, slot 1 gives 1*100 + (100-60)/2 = 120.
        fun pillX(position: Int) = (position * (bar.width / 3) + (bar.width / 3 - pill.width) / 2).toFloat()
        assertTrue(pill.width > 0)
        assertEquals(pillX(0), pill.translationX, 0.5f)

        // Visits tabs 1 and 2, then returns to 0, so every tab is checked and the last click
        // returns to the start destination.
        for ((position, id) in listOf(1 to R.id.liveEventsFragment, 2 to R.id.leaguesFragment, 0 to R.id.liveTvFragment)) {
            bar.findViewById<View>(id).performClick()
            // Idling lets navigation and the pill's movement settle before the checks.
            idle(1000)
            assertEquals(id, nav.currentDestination!!.id)
            assertEquals(id, activity.currentNavItemId)
            assertEquals(pillX(position), pill.translationX, 0.5f)
            assertEquals(1f, bar.findViewById<View>(id).alpha, 0.01f)
            // Checks the dimmed alpha of an unselected tab: leagues, unless leagues is selected,
            // in which case live TV.
            assertEquals(0.55f, bar.findViewById<View>(R.id.leaguesFragment.takeIf { it != id } ?: R.id.liveTvFragment).alpha, 0.01f)
        }
        // No back entry after three switches shows that each tab switch replaces the destination
        // instead of stacking it.
        assertNull(nav.previousBackStackEntry)
    }

    @Test
    fun toolbarIconsAndDrawerLinksStartTheirIntentsAndBackClosesTheDrawerFirst() = TestBackend(phoneBackend).use {
        val activity = startMain()
        val drawer = activity.binding.drawerLayout
        activity.findViewById<View>(R.id.settingsIcon).performClick()
        // The settings icon opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // the drawer slides as it is drawn: draw its parent frame by frame
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Twenty rounds of a 50 ms idle followed by a draw give the drawer's slide time to
        // complete.
        fun settle() = repeat(20) { idle(50); (drawer.parent as View).draw(frame) }
        activity.findViewById<View>(R.id.menuIcon).performClick()
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // With the drawer open, Back only closes it and the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        // The drawer's nav_telegram item opens its link as a VIEW intent.
        activity.binding.navigationView.menu.performIdentifierAction(R.id.nav_telegram, 0)
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://t.me/sample_channel", link.dataString)
        // With the drawer closed, Back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun telegramPromptShowsAtMostThreeTimesAndNeverAfterDontShowAgain() = TestBackend(phoneBackend).use {
        // Starts a fresh MainActivity, waits 1.5 s for the prompt, and returns the latest
        // AlertDialog or null when none was shown.
        fun prompt(): AlertDialog? {
            ShadowDialog.reset()
            startMain()
            idle(1500)
            return ShadowDialog.getLatestDialog() as AlertDialog?
        }
        // Each negative click must raise telegram_show_count by one, from 1 to 3, and the fourth
        // start then shows no prompt.
        for (count in 1..3) {
            prompt()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            assertEquals(count, prefs.getInt("telegram_show_count", 0))
        }
        assertNull(prompt())

        // After the count is reset, the neutral button alone must set the permanent opt-out,
        // independent of the count limit.
        prefs.edit().putInt("telegram_show_count", 0).commit()
        prompt()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(prefs.getBoolean("telegram_permanently_dismissed", false))
        assertNull(prompt())
    }

    @Test
    fun noInternetAndFullscreenHideTheBarsAndBringThemBack() = TestBackend(phoneBackend).use {
        val activity = startMain()
        val nav = activity.navController!!
        val b = activity.binding
        fun bars(visibility: Int) {
            assertEquals(visibility, b.bottomNavigation.visibility)
            assertEquals(visibility, b.navPillIndicator.visibility)
        }
        // A fake network lets the test call the activity's callback directly.
        val network = ShadowNetwork.newInstance(1)
        // Losing the network must navigate to noInternetFragment and hide the bottom bar and pill;
        // regaining it returns to live TV.
        activity.networkCallback!!.onLost(network)
        idle()
        assertEquals(R.id.noInternetFragment, nav.currentDestination!!.id)
        bars(View.GONE)
        activity.networkCallback!!.onAvailable(network)
        idle()
        assertEquals(R.id.liveTvFragment, nav.currentDestination!!.id)
        bars(View.VISIBLE)

        activity.networkCallback!!.onLost(network)
        idle()
        // The retry button is a second way back from the no-internet screen.
        activity.findViewById<View>(R.id.retry_button).performClick()
        idle()
        assertEquals(R.id.liveTvFragment, nav.currentDestination!!.id)
        bars(View.VISIBLE)

        // Fullscreen also hides the toolbar and locks the drawer closed; leaving fullscreen
        // restores them after a short idle.
        activity.setFullscreenMode(true)
        bars(View.GONE)
        assertEquals(View.GONE, b.toolbar.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, b.drawerLayout.getDrawerLockMode(GravityCompat.START))
        activity.setFullscreenMode(false)
        idle(500)
        bars(View.VISIBLE)
        assertEquals(View.VISIBLE, b.toolbar.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, b.drawerLayout.getDrawerLockMode(GravityCompat.START))
    }
}
