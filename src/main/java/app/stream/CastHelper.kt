/*
 * Gets the shared Cast context at construction and registers a listener that logs, through
 * DebugLogger, each session's start with its id and end with its error code. The listener stays
 * registered for as long as the context keeps it.
 */
package app.stream

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener

/** The Cast context and a session listener; throws where the device has no Cast framework. */
class CastHelper(context: Context) {

    val castContext: CastContext? = CastContext.getSharedInstance(context)

    val sessionListener: SessionManagerListener<Session>? = object : SessionManagerListener<Session> {
        override fun onSessionStarted(session: Session, sessionId: String) {
            DebugLogger.log("cast session started: $sessionId")
        }

        override fun onSessionEnded(session: Session, error: Int) {
            DebugLogger.log("cast session ended: $error")
        }
    }

    /**
     * The property initialisers above run first, so both values are already set when the listener
     * is added.
     */
    init {
        sessionListener?.let { castContext?.sessionManager?.addSessionManagerListener(it) }
    }
}
