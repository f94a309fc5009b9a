package app.stream

import android.content.Context
import java.io.IOException

/**
 * The list URLs kept in the `app_config` preferences (`matches_url`, `leagues_url`). The startup
 * work stores them; when none is stored yet, the backend's settings record gives them and they are
 * stored the same way.
 */
object ConfigUrls {
    suspend fun get(context: Context, key: String): String {
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        if (prefs.getString(key, "").isNullOrEmpty()) StartupCoroutine.storeSettings(context)
        return prefs.getString(key, "").takeUnless { it.isNullOrEmpty() } ?: throw IOException("no $key in settings")
    }
}
