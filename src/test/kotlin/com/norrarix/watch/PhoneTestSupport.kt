package com.norrarix.watch

import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Backend records the phone UI reads at start. */
val phoneBackend = mapOf(
    "settings" to """[{"matches_api_url":"/api/collections/matches/records","leagues_api_url":"/api/collections/leagues/records"}]""",
    "packages" to "[]", "channels" to "[]", "matches" to "[]", "leagues" to "[]",
)

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Dark mode as MainActivity sets it, set first so that AppCompat recreates nothing. Activities of
 * earlier tests (never destroyed) stay registered with AppCompat and would be recreated here.
 */
fun darkMode() {
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
}

fun startMain(): MainActivity {
    darkMode()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(100) }
}
