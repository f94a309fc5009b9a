/*
 * Sends television-class devices to TvMainActivity, unactivated phones to ActivationActivity, and
 * activated phones into a phone UI built from a drawer, a toolbar, a three-tab bottom navigation
 * bar and a sliding pill indicator. onCreate picks the route from the saved_code in app_prefs and
 * from device features; setupPhoneUi then inflates the binding, wires the Navigation component and
 * runs a security scan that may divert to a warning screen. When the scan passes, setupPhoneUi
 * registers listeners, a connectivity callback and a background startup coroutine. The helpers for
 * fullscreen, pill motion, item animation, scrim and overlay cleanup and the no-internet screen
 * all go through binding, so they need setupPhoneUi to have run first. fullscreenState,
 * navPillSpring and navItemAnimators carry state between calls, and much follow-up work is posted
 * to the views' message queues as ActivityRunnable instances.
 */
package com.norrarix.watch

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.navigation.NavigationView
import com.norrarix.watch.security.SecurityChecker
import com.norrarix.watch.ui.activation.ActivationActivity
import com.norrarix.watch.utils.TamperProtection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.stream.ActivityMainBinding
import app.stream.ActivityRunnable
import app.stream.BackPressCallback
import app.stream.ConnectivityCallback
import app.stream.DrawerListener
import stream.InsetsListener
import app.stream.MenuClickListener
import app.stream.NavItemSelectionListener
import stream.SecurityCheckResult
import app.stream.StartupCoroutine

/**
 * Also serves as the drawer's NavigationView listener, registered in setupPhoneUi, so drawer taps
 * arrive in onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set only in setupPhoneUi; on the TV and activation routes it is never initialized, so any
     * member reading it there would throw UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Stays null when the nav host fragment is missing; the security branch and
     * hideNoInternetScreen return early in that case.
     */
    var navController: NavController? = null
    /**
     * Assigned in setupPhoneUi just before networkCallback, so a non-null networkCallback implies
     * this lateinit is set, which onDestroy relies on.
     */
    lateinit var connectivityManager: ConnectivityManager
    var networkCallback: ConnectivityCallback? = null
    var firstNavSelection = true
    /**
     * Defaults to the live TV destination, the first of the three tab ids listed in
     * resetNavItemScales.
     */
    var currentNavItemId = R.id.liveTvFragment
    /**
     * Null means no mode has been applied yet, so the first setFullscreenMode call always goes
     * through; onResume treats null the same as false.
     */
    var fullscreenState: Boolean? = null
    /**
     * Created lazily on the first animated pill move and then reused, so later moves retarget one
     * spring instead of stacking animations.
     */
    var navPillSpring: SpringAnimation? = null
    /**
     * Holds at most one AnimatorSet per nav item id; animateNavItem cancels and replaces the entry
     * on every call.
     */
    private val navItemAnimators = mutableMapOf<Int, AnimatorSet>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any routing, so it applies on the TV, activation and phone paths alike.
        TamperProtection.check(this)
        
        // Force Dark Mode for the entire app
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // An empty or absent saved_code means the device is not activated; the same app_prefs file
        // is read again later for the Telegram prompt.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val savedCode = prefs.getString("saved_code", "") ?: ""
        
        // Check if TV (Universal Detection)
        val pm = packageManager
        // A device counts as TV when it has leanback, or when it is in television UI mode with
        // neither a touchscreen nor telephony; for example, a device in television mode that has a
        // touchscreen stays on the phone path.
        val hasLeanback = pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
        val uiModeManager = getSystemService(android.content.Context.UI_MODE_SERVICE) as android.app.UiModeManager
        val isTVMode = uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        val hasTouchScreen = pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
        val hasTelephony = pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)
        
        if (hasLeanback || (isTVMode && !hasTouchScreen && !hasTelephony)) {
            val intent = Intent(this, TvMainActivity::class.java)
            // NEW_TASK with CLEAR_TASK discards the existing task, so back cannot return to this
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else {
            if (savedCode.isNotEmpty()) {
                // Only this branch builds the phone UI and initializes binding.
                setupPhoneUi()
            } else {
                // Not activated, show activation
                val intent = Intent(this, ActivationActivity::class.java)
                // Same task-clearing flags as the TV route, so the activation screen becomes the
                // only activity in the task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }

        // Landscape on TV devices
        val pmCheck = packageManager
        // Repeats the TV test with the same rule; it runs after either branch, including after
        // finish(), so the TV route also requests landscape here.
        val leanback = pmCheck.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val uiMode = getSystemService(android.content.Context.UI_MODE_SERVICE) as UiModeManager
        val tvMode = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val touchScreen = pmCheck.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        val telephony = pmCheck.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        if (leanback || (tvMode && !touchScreen && !telephony)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun setupPhoneUi() {
        // Inflation and setContentView must come first because every later step reaches views
        // through binding.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Decor fits system windows; light icons on the system bars
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // Insets listener on the root drawer layout
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(binding.drawerLayout, InsetsListener(10))

        // Setup Navigation Component
        try {
            // as? yields null instead of throwing when the fragment is absent or of another type;
            // navController then stays null.
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment) as? NavHostFragment
            if (navHostFragment != null) {
                navController = navHostFragment.navController
            }
        } catch (_: Exception) {}

        // Request Notification Permission for Android 13+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Request code 101 is not handled further, since onRequestPermissionsResult only
            // forwards to super.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
        
        // [SECURITY] تحقق من التطبيقات الضارة
        val securityChecker = SecurityChecker(this)
        // Any exception from the scan becomes a result with isSafe = true and empty lists, so the
        // normal UI is then built as though nothing was found.
        val securityCheckResult = try {
            securityChecker.performSecurityCheck()
        } catch (e: Exception) {
            SecurityCheckResult(isSafe = true, spywareApps = emptyList(), suspiciousApps = emptyList(), detectedPermissions = emptyList())
        }
        
        // An unsafe result navigates to the warning destination with both app lists and hides the
        // regular chrome; returning skips the toolbar, the listeners, connectivity and the startup
        // work.
        if (!securityCheckResult.isSafe) {
            // انتقل إلى صفحة التحذير
            val nav = navController ?: return
            val bundle = Bundle().apply {
                // The lists are wrapped in ArrayList because putStringArrayList takes an
                // ArrayList, not a List.
                putStringArrayList("spyware_apps", ArrayList(securityCheckResult.spywareApps))
                putStringArrayList("suspicious_apps", ArrayList(securityCheckResult.suspiciousApps))
            }
            nav.navigate(R.id.securityWarningFragment, bundle)
            // إخفاء الـ UI العادي
            binding.toolbar.visibility = View.GONE
            binding.bottomNavigation.visibility = View.GONE
            binding.navPillIndicator.visibility = View.GONE
            // LOCKED_CLOSED stops the drawer from being swiped open over the warning screen.
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            return
        }

        // Setup Toolbar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            // The title and up arrow are turned off; the menu and settings icons inside the
            // toolbar take the taps instead.
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(false)
        }

        // Menu icon
        binding.toolbar.findViewById<View>(R.id.menuIcon)?.setOnClickListener(MenuClickListener(this, 0))

        // Settings icon
        binding.toolbar.findViewById<View>(R.id.settingsIcon)?.setOnClickListener(MenuClickListener(this, 1))

        // NavigationView listener
        binding.navigationView.setNavigationItemSelectedListener(this)

        // Drawer scrim and listener
        binding.drawerLayout.setScrimColor(0x99000000.toInt())
        // The scrim set just above is black at alpha 0x99, which is 153 of 255 or about 60%
        // opacity.
        binding.drawerLayout.addDrawerListener(DrawerListener(this, 0))

        // Disable item horizontal translation
        try {
            // getDeclaredField searches only the view's exact runtime class, not its superclasses;
            // if the field is not there, the exception is swallowed and the default behaviour
            // stays.
            val field = binding.bottomNavigation.javaClass.getDeclaredField("itemHorizontalTranslationEnabled")
            field.isAccessible = true
            field.setBoolean(binding.bottomNavigation, false)
        } catch (_: Exception) {}

        // Removes any insets listener already on the bar, so it falls back to the view's default
        // insets handling instead of the drawer-level InsetsListener's choices.
        binding.bottomNavigation.setOnApplyWindowInsetsListener(null)
        // Selection and reselection use separate instances of the same listener class.
        binding.bottomNavigation.setOnItemSelectedListener(NavItemSelectionListener(this))
        binding.bottomNavigation.setOnItemReselectedListener(NavItemSelectionListener(this))
        // post queues the runnable, so it runs after this setup returns rather than during it.
        binding.bottomNavigation.post(ActivityRunnable(this, 7))

        // Hardware layers with outline clipping on the nav bar and the pill
        binding.bottomNavigation.apply {
            // A hardware layer plus clipToOutline with the BACKGROUND provider clips drawing to
            // the background drawable's outline, such as rounded corners.
            setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        binding.navPillIndicator.apply {
            setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
        }
        // Posted after both views get their layer and clipping setup, so it sees them configured.
        binding.bottomNavigation.post(ActivityRunnable(this, 1))

        // Back press handling
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 1))

        // Register connectivity callback
        try {
            connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            networkCallback = ConnectivityCallback(this, 0)
            // networkCallback is assigned before registration; if registerNetworkCallback throws,
            // it stays non-null and onDestroy's unregister call is caught.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (_: Exception) {}

        // Telegram prompt, unless dismissed or already shown 3 times
        val telegramPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The prompt is scheduled only while not permanently dismissed and the stored count is 0,
        // 1 or 2; at 3 or more it is skipped, and when it runs it is posted 1500 ms later.
        if (!telegramPrefs.getBoolean("telegram_permanently_dismissed", false) &&
            telegramPrefs.getInt("telegram_show_count", 0) < 3) {
            binding.drawerLayout.postDelayed(ActivityRunnable(this, 8), 1500)
        }

        // Background startup work
        CoroutineScope(Dispatchers.IO).launch(block = StartupCoroutine(this@MainActivity, null, 0))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when a callback was created; any exception, such as the callback never
        // having been registered, is ignored.
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
    }

    /**
     * Only forwards to super; the notification permission outcome is not acted on here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Any failure to start the view intent, such as no app able to handle the URI, is silently
     * dropped.
     */
    fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }

    // ---------------- Nav pill indicator morph ----------------
    // Moves the pill under the selected tab (one third of the nav width each),
    // with a spring when animating, or directly otherwise.
    fun moveNavPillIndicator(position: Int, animate: Boolean) {
        val nav = binding.bottomNavigation
        val pill = binding.navPillIndicator
        // Nothing to do before the nav and the pill are measured
        val navWidth = nav.width
        val pillWidth = pill.width
        // Zero widths mean layout has not happened yet, so the move is dropped rather than placing
        // the pill at a wrong offset.
        if (navWidth == 0 || pillWidth == 0) return

        // Integer division gives each of the three tabs navWidth / 3, and the pill is centred in
        // its tab: with navWidth 1080, pillWidth 120 and position 1, tabWidth is 360 and targetX
        // is 360 + (360 - 120) / 2 = 480.
        val tabWidth = navWidth / 3
        val targetX = (position * tabWidth + (tabWidth - pillWidth) / 2).toFloat()

        if (animate) {
            // Medium-bouncy damping with stiffness 900 gives a quick move with a visible
            // overshoot; animateToFinalPosition retargets a running spring from its current
            // position and velocity.
            val pillSpring = navPillSpring ?: SpringAnimation(pill, DynamicAnimation.TRANSLATION_X).apply {
                spring = SpringForce().apply {
                    dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
                    stiffness = 900f
                }
            }.also { navPillSpring = it }
            pillSpring.animateToFinalPosition(targetX)
        } else {
            // Cancelling the spring first keeps a running animation from overwriting the direct
            // jump on its next frame.
            navPillSpring?.cancel()
            pill.translationX = targetX
        }
    }

    fun setFullscreenMode(fullscreen: Boolean) {
        // Makes repeated calls with the same value no-ops.
        if (fullscreenState == fullscreen) return
        fullscreenState = fullscreen
        
        // Lock drawer when in fullscreen
        binding.drawerLayout.setDrawerLockMode(
            if (fullscreen) DrawerLayout.LOCK_MODE_LOCKED_CLOSED 
            else DrawerLayout.LOCK_MODE_UNLOCKED
        )
        
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        
        if (fullscreen) {
            binding.toolbar.visibility = android.view.View.GONE
            binding.bottomNavigation.visibility = android.view.View.GONE
            binding.navPillIndicator.visibility = android.view.View.GONE
            
            // Content draws behind the system bars, which are then hidden;
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe reveal them briefly while
            // fullscreen stays in effect.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Remove scrim before showing
            hideDrawerScrim()

            // Exit order: scrim cleared, decor fitted to the system windows again, bars shown,
            // leftover window flags and dim removed, then the chrome made visible.
            WindowCompat.setDecorFitsSystemWindows(window, true)

            insetsController.show(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE

            // Clear all fullscreen window flags to remove any overlay
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // Reset dim amount to 0
            val lp = window.attributes
            // The new dimAmount takes effect when the attributes are assigned back to
            // window.attributes.
            lp.dimAmount = 0f
            window.attributes = lp

            // Force show toolbar and bottom navigation
            binding.toolbar.visibility = android.view.View.VISIBLE
            binding.bottomNavigation.visibility = android.view.View.VISIBLE
            binding.navPillIndicator.visibility = android.view.View.VISIBLE

            binding.drawerLayout.postDelayed(ActivityRunnable(this, 0), 100)
        }
    }

    // Per-item micro-interaction. On selection the cell scales to 1.08 and lifts
    // by 8px with an overshoot; on deselection it settles back and dims.
    fun animateNavItem(itemId: Int, selected: Boolean) {
        // Returns quietly when the item view is not found in the bar.
        val view = binding.bottomNavigation.findViewById<android.view.View>(itemId) ?: return
        // Both the view's ViewPropertyAnimator and the stored AnimatorSet for this id are
        // cancelled, so only one animation drives the view.
        view.animate().cancel()
        navItemAnimators.remove(itemId)?.cancel()
        if (selected) {
            navItemAnimators[itemId] = AnimatorSet().apply {
                // Each animator starts from the view's current value, so an interrupted animation
                // continues from where it stopped; for example, a cell at scale 1.04
                // mid-deselection animates from 1.04 to 1.08.
                playTogether(
                    ObjectAnimator.ofFloat(view, android.view.View.SCALE_X, view.scaleX, 1.08f),
                    ObjectAnimator.ofFloat(view, android.view.View.SCALE_Y, view.scaleY, 1.08f),
                    ObjectAnimator.ofFloat(view, android.view.View.TRANSLATION_Y, view.translationY, -8f),
                    ObjectAnimator.ofFloat(view, android.view.View.ALPHA, view.alpha, 1f)
                )
                duration = 260
                // The overshoot of 1.3 briefly carries the cell past 1.08 and -8 px before it
                // settles; the deselection path uses a decelerate curve with no overshoot.
                interpolator = OvershootInterpolator(1.3f)
                start()
            }
        } else {
            navItemAnimators[itemId] = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(view, android.view.View.SCALE_X, view.scaleX, 1f),
                    ObjectAnimator.ofFloat(view, android.view.View.SCALE_Y, view.scaleY, 1f),
                    ObjectAnimator.ofFloat(view, android.view.View.TRANSLATION_Y, view.translationY, 0f),
                    ObjectAnimator.ofFloat(view, android.view.View.ALPHA, view.alpha, 0.55f)
                )
                // Deselected items end at alpha 0.55, their dimmed resting state.
                duration = 260
                interpolator = DecelerateInterpolator(1.8f)
                start()
            }
        }
    }

    fun resetNavItemScales() {
        // Snaps the three tab cells back to scale 1 and no lift without animating; alpha is left
        // alone, so any dimming from animateNavItem stays.
        listOf(R.id.liveTvFragment, R.id.liveEventsFragment, R.id.leaguesFragment).forEach { id ->
            binding.bottomNavigation.findViewById<android.view.View>(id)?.let {
                it.animate().cancel()
                it.scaleX = 1f; it.scaleY = 1f; it.translationY = 0f
            }
        }
    }

    fun hideDrawerScrim() {
        try {
            val dl = binding.drawerLayout
            // Close drawer if it is open
            if (dl.isDrawerOpen(Gravity.START)) {
                // animate = false closes the drawer at once, so no closing animation keeps drawing
                // a scrim.
                dl.closeDrawer(Gravity.START, false)
            }

            // Reset the internal scrim alpha using reflection (field name 'h' in DrawerLayout)
            val field = androidx.drawerlayout.widget.DrawerLayout::class.java.getDeclaredField("h")
            field.isAccessible = true
            // as? leaves scrimPaint null if the field holds something other than a Paint; a
            // missing field throws NoSuchFieldException and goes to the fallback instead.
            val scrimPaint = field.get(binding.drawerLayout) as? android.graphics.Paint
            scrimPaint?.alpha = 0

            // Force a redraw
            binding.drawerLayout.invalidate()

            binding.drawerLayout.postDelayed(ActivityRunnable(this, 3), 150)
        } catch (_: Exception) {
            // Fallback
            try { binding.drawerLayout.post(ActivityRunnable(this, 4)) } catch (_: Exception) {}
        }
    }

    fun clearWindowOverlays() {
        try {
            val decorView = window.decorView
            // Remove any leftover dim overlays from drawer/window
            val wAttrs = window.attributes
            wAttrs.dimAmount = 0f
            // Masks FLAG_DIM_BEHIND out of the flags bitfield with and/inv, leaving every other
            // flag as it was.
            wAttrs.flags = wAttrs.flags and android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
            window.attributes = wAttrs
            // Explicitly clear flags and reset attributes
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            binding.drawerLayout.post(ActivityRunnable(this, 5))
            // Clear overlay if any
            try {
                (decorView.rootView as? android.view.ViewGroup)?.overlay?.clear()
            } catch (_: Exception) {}
            // Invalidating both the decor view and the drawer forces a redraw with the cleared
            // state.
            decorView.invalidate()
            binding.drawerLayout.invalidate()
        } catch (_: Exception) {}
    }

    // ─── No Internet Screen ──────────────────────────────────────────────────

    fun hideNoInternetScreen() {
        // Does nothing unless a nav controller exists and the current destination is the
        // no-internet screen.
        val nav = navController ?: return
        val currentId = nav.currentDestination?.id ?: return
        if (currentId == R.id.noInternetFragment) {
            // Leave the no-internet screen
            nav.popBackStack()
            // Show the normal UI back
            binding.bottomNavigation.visibility = android.view.View.VISIBLE
            binding.navPillIndicator.visibility = android.view.View.VISIBLE
            // refreshNavBar posts its work to the bar, so it runs after the visibility changes
            // above.
            refreshNavBar()
        }
    }

    override fun onResume() {
        super.onResume()
        
        // Both null and false pass; in fullscreen the chrome stays hidden.
        if (fullscreenState != true) {
            // Restore Navigation UI if not fullscreen (but not if no-internet screen is showing)
            val resumeDestId = navController?.currentDestination?.id
            // Chrome comes back on every destination except the no-internet and security warning
            // screens; a null destination also passes this check.
            if (resumeDestId != R.id.noInternetFragment && resumeDestId != R.id.securityWarningFragment) {
                binding.bottomNavigation.visibility = android.view.View.VISIBLE
                binding.navPillIndicator.visibility = android.view.View.VISIBLE
                binding.drawerLayout.post(ActivityRunnable(this, 9))
            }
            // Posted 50 ms later whether or not the chrome was restored.
            binding.drawerLayout.postDelayed(ActivityRunnable(this, 10), 50)
        }
    }

    fun refreshNavBar() {
        binding.bottomNavigation.post(ActivityRunnable(this, 6))
    }

    // ─── Drawer Navigation Handler ────────────────────────────────────────
    override fun onNavigationItemSelected(item: android.view.MenuItem): Boolean {
        // Unknown ids do nothing, but the drawer still closes and true is returned, marking the
        // item as handled.
        when (item.itemId) {
            R.id.nav_facebook   -> { openUrl("https://www.facebook.com/YourPage") }
            R.id.nav_telegram   -> { openUrl("https://t.me/sample_channel") }
            R.id.nav_instagram  -> { openUrl("https://www.instagram.com/YourAccount") }
            R.id.nav_gmail      -> {
                try {
                    // ACTION_SENDTO with a mailto URI limits handlers to email apps; the subject
                    // is the app name.
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:support@mail.example")
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    }
                    startActivity(Intent.createChooser(intent, "Send Email"))
                } catch (_: Exception) {
                    // Reached when startActivity throws, for example when no activity can handle
                    // the chooser.
                    Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.nav_share -> {
                try {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // The shared text is the app name followed by a link on a new line.
                        putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)}\nhttps://t.me/sample_channel")
                    }
                    startActivity(Intent.createChooser(intent, "Share"))
                } catch (_: Exception) {}
            }
        }
        binding.drawerLayout.closeDrawer(Gravity.START)
        return true
    }
}
