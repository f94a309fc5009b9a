package com.norrarix.watch

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Backend records the phone UI reads at start. */
val phoneBackend = mapOf(
    "settings" to """[{"matches_api_url":"/api/collections/matches/records","leagues_api_url":"/api/collections/leagues/records"}]""",
    "packages" to "[]", "channels" to "[]", "matches" to "[]", "leagues" to "[]",
)

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(100) }
