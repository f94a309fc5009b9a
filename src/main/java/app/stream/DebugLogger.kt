package app.stream

import android.util.Log

/** Debug messages of the live TV screen. */
object DebugLogger {
    fun log(message: String) {
        Log.d("NorraRix", message)
    }
}
