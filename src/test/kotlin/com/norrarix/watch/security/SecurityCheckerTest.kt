/*
 * Tests SecurityChecker's scan of installed packages and the phone screen it leads to. Packages go
 * into Robolectric's package manager shadow with chosen labels and permissions. The first test
 * scans before and after installing them. The second starts MainActivity behind a saved code and
 * expects the warning screen to take over navigation, hide the bars, lock the drawer and list the
 * flagged apps; back leaves it in place and only its exit button finishes the activity.
 */
package com.norrarix.watch.security

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.idle
import com.norrarix.watch.phoneBackend
import com.norrarix.watch.saveCode
import com.norrarix.watch.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SecurityCheckerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nonLocalizedLabel gives the package a label that getAppName can read without any resources.
     */
    private fun install(name: String, label: String, vararg permissions: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(*permissions)
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
        })

    /**
     * One package is expected in spywareApps, one in suspiciousApps, and the one asking only for
     * READ_CONTACTS in neither list.
     */
    private fun installThreats() {
        install("com.mspy.lite", "Kids Care", "android.permission.READ_SMS", "android.permission.INTERNET")
        install("com.example.notes", "Spy Camera", "android.permission.CAMERA")
        install("com.example.game", "Fun Game", "android.permission.READ_CONTACTS")
    }

    @Test
    fun scanReportsKnownSpywareAndSuspiciousAppsWithTheirPermissions() {
        val checker = SecurityChecker(app)
        // A fresh Robolectric environment has none of these packages, so the first scan is safe.
        assertTrue(checker.performSecurityCheck().isSafe)

        installThreats()
        val result = checker.performSecurityCheck()
        assertFalse(result.isSafe)
        assertEquals(listOf("com.mspy.lite"), result.spywareApps)
        assertEquals(listOf("com.example.notes"), result.suspiciousApps)
        // The expected list puts CAMERA before READ_SMS, the reverse of install order; INTERNET
        // and READ_CONTACTS are not reported.
        assertEquals(listOf("android.permission.CAMERA", "android.permission.READ_SMS"), result.detectedPermissions)
        assertEquals("Spy Camera", checker.getAppName("com.example.notes"))
        // For a package that is not installed, getAppName falls back to the package name itself.
        assertEquals("not.installed", checker.getAppName("not.installed"))
    }

    @Test
    @Config(qualifiers = "h720dp")
    fun phoneUiShowsOnlyTheWarningWhoseExitFinishes() = TestBackend(phoneBackend).use {
        // The saved code gets past the licence check, so the scan result decides the first screen.
        saveCode()
        installThreats()
        val activity = startMain()
        val b = activity.binding
        assertEquals(R.id.securityWarningFragment, activity.navController!!.currentDestination!!.id)
        // All three navigation bars are hidden and the drawer is locked closed, so nothing leads
        // away from the warning.
        for (bar in listOf(b.toolbar, b.bottomNavigation, b.navPillIndicator)) assertEquals(View.GONE, bar.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, b.drawerLayout.getDrawerLockMode(GravityCompat.START))

        val list = activity.findViewById<RecyclerView>(R.id.detected_apps_recycler_view)
        // Two rows, not three: the READ_CONTACTS package is left out. Row 0 shows the app's label
        // and row 1 its package name.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Kids Care", list.getChildAt(0).findViewById<TextView>(R.id.detectedAppName).text.toString())
        assertEquals("com.example.notes", list.getChildAt(1).findViewById<TextView>(R.id.detectedAppPackage).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.threat_count_text).text.contains("2"))

        // Back is consumed: the warning is still the current destination afterwards.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.securityWarningFragment, activity.navController!!.currentDestination!!.id)
        activity.findViewById<View>(R.id.exit_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
