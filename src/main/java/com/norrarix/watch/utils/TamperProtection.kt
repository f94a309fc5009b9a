package com.norrarix.watch.utils

import android.app.Activity

/** Finishes the activity when the running app is not this app as built (another package name). */
object TamperProtection {
    private const val PACKAGE_NAME = "com.norrarix.watch"

    fun check(activity: Activity) {
        if (activity.packageName != PACKAGE_NAME) activity.finish()
    }
}
