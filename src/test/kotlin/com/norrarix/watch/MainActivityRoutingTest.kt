/*
 * Tests MainActivity's routing. A phone with a saved code gets the phone shell, a phone without
 * one goes to ActivationActivity, and a TV device goes to TvMainActivity. TV Back walks the TV
 * graph and then finishes. A separate test runs TamperProtection in an activity that reports
 * another package name.
 */
package com.norrarix.watch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.norrarix.watch.ui.activation.ActivationActivity
import com.norrarix.watch.utils.TamperProtection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A repackaged copy: another package name, and like MainActivity it starts an activity after the check. */
class RepackagedActivity : Activity() {
    /**
     * Overriding getPackageName fakes a repackaged build inside the test process.
     */
    override fun getPackageName() = "com.copy.watch"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TamperProtection.check(this)
        // Never reached when the check throws; the test asserts that no activity was started.
        startActivity(Intent(this, ActivationActivity::class.java))
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityRoutingTest {
    /**
     * Creates MainActivity and returns the class it forwarded to; routing must finish MainActivity
     * during onCreate.
     */
    private fun routedTo(): String {
        darkMode()
        // finishing in onCreate, the activity is never started or resumed, as on a device
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun phoneWithCodeGetsPhoneUiWithoutCodeActivatesAndTvGoesToTvUi() = TestBackend(phoneBackend).use {
        saveCode()
        val activity = startMain()
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
        // The phone shell shows three bottom tabs and opens on live TV.
        assertEquals(3, activity.binding.bottomNavigation.menu.size())
        assertEquals(R.id.liveTvFragment, activity.navController!!.currentDestination!!.id)

        val app = RuntimeEnvironment.getApplication()
        // Clearing app_prefs removes saved_code, so the next start goes to activation.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(ActivationActivity::class.java.name, routedTo())
        // With the leanback feature set, the start goes to the TV UI even without a saved code.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(TvMainActivity::class.java.name, routedTo())

        // TV back: goes back in the TV graph, else finishes
        val tv = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val nav = (tv.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController
        // From live events, the first Back returns to the activation start destination, and the
        // second finishes the activity because nothing is left.
        nav.navigate(R.id.tvLiveEventsFragment)
        idle()
        tv.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.tvActivationFragment, nav.currentDestination!!.id)
        tv.onBackPressedDispatcher.onBackPressed()
        assertTrue(tv.isFinishing)
    }

    @Test
    fun tamperCheckStopsACopyUnderAnotherPackageName() {
        val controller = Robolectric.buildActivity(RepackagedActivity::class.java)
        // The SecurityException escapes create, yet finish has already been called.
        assertThrows(SecurityException::class.java) { controller.create() }
        assertTrue(controller.get().isFinishing)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
