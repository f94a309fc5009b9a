// Stand-in for the Google Cast framework's CastContext (play-services-cast-framework is not served
// here). A device framework, not rebuilt: it holds a session manager and nothing else.
package com.google.android.gms.cast.framework

import android.content.Context

class CastContext private constructor() {

    val sessionManager = SessionManager()

    companion object {
        private val instance = CastContext()

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = instance
    }
}
