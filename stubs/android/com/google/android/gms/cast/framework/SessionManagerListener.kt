// Stand-in for the Google Cast framework's SessionManagerListener (play-services-cast-framework is
// not served here), with the callbacks CastHelper handles.
package com.google.android.gms.cast.framework

interface SessionManagerListener<T : Session> {
    fun onSessionStarted(session: T, sessionId: String)

    fun onSessionEnded(session: T, error: Int)
}
