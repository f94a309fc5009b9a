/*
 * Runs once per process to set up the app. It publishes the instance, applies Remote Config fetch
 * settings and defaults whose keys and values come from NativeSecrets, and starts StartupCoroutine
 * on an IO-dispatcher scope. It then compares a version code stored in "app_prefs" with the
 * installed one. On a mismatch it launches StartupCoroutine again with that version code and
 * records the code, so the second launch happens once per installed version.
 */
package com.norrarix.watch

import android.app.Application
import androidx.work.Configuration
import app.stream.StartupCoroutine
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.norrarix.watch.security.NativeSecrets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyApplication : Application(), Configuration.Provider {

    companion object {
        /**
         * Set at the start of onCreate; reading it before Application.onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
            private set
    }


    /**
     * WorkManager reads this when it initializes on demand; with this level only errors are
     * logged.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()


    override fun onCreate() {
        super.onCreate()
        instance = this

        val pbHostKey = NativeSecrets.getPbHostKey()
        val pbPortKey = NativeSecrets.getPbPortKey()

        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Zero lets every fetch go to the server instead of returning a cached result.
            minimumFetchIntervalInSeconds = 0
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        remoteConfig.setDefaultsAsync(
            mapOf(
                pbHostKey to NativeSecrets.getDefaultPbHost(),
                pbPortKey to NativeSecrets.getDefaultPbPort().toString()
            )
        )


        CoroutineScope(Dispatchers.IO).launch {
            StartupCoroutine(this@MyApplication).invoke(this)
        }

        // مسح كاش Glide عند تحديث الإصدار
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // -1 when no value was stored yet, so a first run differs from any installed version code
        // of 0 or higher.
        val savedVersionCode = prefs.getInt("glide_cache_cleared_version", -1)
        val currentVersionCode = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionCode
        } catch (e: Exception) {
            // If the package lookup fails, 0 is used as the current version in the comparison
            // below.
            0
        }

        if (savedVersionCode != currentVersionCode) {
            CoroutineScope(Dispatchers.IO).launch {
                StartupCoroutine(this@MyApplication, currentVersionCode).invoke(this)
            }
            // This is written after the launch, and apply writes it asynchronously; the next start
            // with the same version skips this branch.
            prefs.edit()
                .putInt("glide_cache_cleared_version", currentVersionCode)
                .apply()
        }
    }

}
