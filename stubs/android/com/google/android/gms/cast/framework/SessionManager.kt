// Stand-in for the Google Cast framework's SessionManager (play-services-cast-framework is not
// served here): it keeps the listeners; no session ever starts.
package com.google.android.gms.cast.framework

class SessionManager {

    private val listeners = mutableSetOf<SessionManagerListener<Session>>()

    fun addSessionManagerListener(listener: SessionManagerListener<Session>) {
        listeners.add(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<Session>) {
        listeners.remove(listener)
    }
}
