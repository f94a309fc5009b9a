// Stand-in for the Google Cast framework's Session (play-services-cast-framework is not served
// here).
package com.google.android.gms.cast.framework

open class Session
