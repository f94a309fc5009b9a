/*
 * Robolectric tests of app startup. They cover the Remote Config defaults for the backend host and
 * port, and clearing Glide's disk cache once per new version code. They also cover the settings
 * fetch that stores API URLs and the headers Glide sends for images. TestBackend serves as a local
 * server, and waitFor polls for asynchronous results.
 */
package com.norrarix.watch

import android.content.Context
import app.stream.StartupCoroutine
import com.bumptech.glide.Glide
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.norrarix.watch.security.NativeSecrets
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    @Test
    fun startSetsBackendDefaultsAndClearsGlideCacheOnNewVersion() {
        val config = Firebase.remoteConfig
        // The application's startup has already run under Robolectric, so the defaults must be in
        // place before the test calls anything.
        assertEquals(app.getString(R.string.backend_host), config.getString(NativeSecrets.getPbHostKey()))
        assertEquals(app.resources.getInteger(R.integer.backend_port).toLong(), config.getLong(NativeSecrets.getPbPortKey()))

        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        @Suppress("DEPRECATION") val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        // Startup has already stored the current version code, marking the cache as cleared for
        // it.
        assertEquals(version, prefs.getInt("glide_cache_cleared_version", -1))
        Glide.tearDown() // Glide is a singleton across tests; this test's app has its own cache dir
        val cached = File(app.cacheDir, "image_manager_disk_cache/stale.0")
        cached.parentFile!!.mkdirs()
        cached.writeText("old image")
        // With the stored version equal to the installed one, a rerun must keep the file. The
        // sleep gives any background clear time to run before the check.
        app.onCreate() // same version: the cache stays
        Thread.sleep(300)
        assertTrue(cached.exists())

        // Storing version minus one, for example 41 for version 42, makes the next start see a new
        // version and clear the cache.
        prefs.edit().putInt("glide_cache_cleared_version", version - 1).commit()
        app.onCreate()
        assertEquals(version, prefs.getInt("glide_cache_cleared_version", -1))
        waitFor { !cached.exists() }
    }

    @Test
    fun settingsFetchStoresTheApiUrls() {
        // matches_api_url must land in matches_url and leagues_api_url in leagues_url, and the
        // extra field must not break parsing.
        val settings = """[{"matches_api_url":"/m","leagues_api_url":"/l","other":1}]"""
        TestBackend(mapOf("settings" to settings)).use {
            // The startup coroutine runs to completion inside runBlocking before the asserts.
            runBlocking { StartupCoroutine(app, null, 0).invoke(this) }
        }
        val config = app.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        assertEquals("/m", config.getString("matches_url", null))
        assertEquals("/l", config.getString("leagues_url", null))

        TestBackend(emptyMap()).use { // no settings collection: nothing stored, nothing thrown
            config.edit().clear().commit()
            runBlocking { StartupCoroutine(app, null, 0).invoke(this) }
            assertFalse(config.contains("matches_url"))
        }
    }

    @Test
    fun glideLoadsImagesThroughTheAppModule() {
        TestBackend(emptyMap()).use { backend ->
            val load = Glide.with(app).downloadOnly().load(backend.server.url("/poster.png").toString()).submit()
            waitFor { load.isDone }
            val request = backend.server.takeRequest()
            // Images must be requested with a browser-style User-Agent and an image Accept header.
            assertTrue(request.getHeader("User-Agent")!!.startsWith("Mozilla/5.0"))
            assertTrue(request.getHeader("Accept")!!.startsWith("image/"))
        }
    }
}
