package app.stream

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.norrarix.watch.AppSettingsSerializer
import com.norrarix.watch.MyApplication
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Startup work: kind 0 (MainActivity) stores the backend's settings, kind 1 fetches and
 * activates Remote Config, kind 2 clears Glide's disk cache after a version change.
 */
class StartupCoroutine private constructor(private val kind: Int, private val owner: Context) :
    suspend (CoroutineScope) -> Unit {

    constructor(activity: Context, completion: Any?, kind: Int) : this(kind, activity)
    constructor(app: MyApplication) : this(1, app)
    constructor(app: MyApplication, versionCode: Int) : this(2, app)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> storeSettings(owner)
            1 -> Firebase.remoteConfig.fetchAndActivate()
            2 -> Glide.get(owner).clearDiskCache()
        }
    }

    companion object {
        /** The backend's settings record: its matches and leagues URLs go to `app_config`. */
        suspend fun storeSettings(context: Context) {
            val settings = try {
                SupabaseRepository.records("settings", AppSettingsSerializer).firstOrNull() ?: return
            } catch (e: Exception) {
                Log.w("StartupCoroutine", "settings not loaded", e)
                return
            }
            context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("matches_url", settings.matchesApiUrl)
                .putString("leagues_url", settings.leaguesApiUrl)
                .apply()
        }
    }
}
