/*
 * Landscape TV entry activity. It fixes the orientation, keeps the screen on, inflates a layout
 * that must contain tvNavHostFragment, starts TvStartupCoroutine on an IO scope and installs a
 * back-press callback. If "app_prefs" holds a non-empty "saved_code", it navigates straight to the
 * home destination and removes the activation destination from the back stack.
 */
package com.norrarix.watch

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import app.stream.BackPressCallback
import app.stream.TvStartupCoroutine
import app.stream.ViewLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TvMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        super.onCreate(savedInstanceState) // ✅ نفذه مباشرة بعد التحكم في الاتجاه

        // منع إيقاف الشاشة
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Inflated with no parent. The id check below throws with the resource name if the nav
        // host container is missing, before setContentView is reached.
        val view: View = layoutInflater.inflate(R.layout.activity_tv_main, null, false)
        if ((ViewLookup.findChildViewById(R.id.tvNavHostFragment, view) as FragmentContainerView?) == null) {
            val resourceName = view.resources.getResourceName(R.id.tvNavHostFragment)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // Assumes the layout root is a ConstraintLayout; any other root type throws
        // ClassCastException.
        setContentView(view as ConstraintLayout)

        // إخفاء شريط الإجراءات
        supportActionBar?.hide()

        CoroutineScope(Dispatchers.IO).launch {
            TvStartupCoroutine(this@TvMainActivity).invoke(this)
        }

        // معالج زر العودة
        onBackPressedDispatcher.addCallback(
            this,
            BackPressCallback(this, 4)
        )

        val prefs = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
        // orEmpty maps a null result to an empty string, so a missing code and an empty one both
        // leave the start destination in place.
        val savedCode = prefs.getString("saved_code", "").orEmpty()

        if (savedCode.isNotEmpty()) {
            val navFragment = supportFragmentManager
                .findFragmentById(R.id.tvNavHostFragment) as? NavHostFragment
            // Because of the safe calls, a missing or differently typed fragment skips navigation
            // silently instead of throwing.
            navFragment?.navController?.navigate(
                R.id.tvHomeFragment, null,
                NavOptions.Builder()
                    .setPopUpTo(R.id.tvActivationFragment, true) // مسح الـ backstack
                    .build()
            )
        }
    }
}
