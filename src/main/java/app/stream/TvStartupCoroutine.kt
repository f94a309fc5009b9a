package app.stream

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Startup work of the TV UI: stores the backend's settings, as the phone's does. */
class TvStartupCoroutine(private val activity: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = StartupCoroutine.storeSettings(activity)
}
