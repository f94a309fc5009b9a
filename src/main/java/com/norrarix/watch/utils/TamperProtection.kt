package com.norrarix.watch.utils

import android.app.Activity

/**
 * Finishes the activity when the running app is not this app as built (another package name),
 * and throws so that nothing after the call runs.
 */
object TamperProtection {
    private const val PACKAGE_NAME = "com.norrarix.watch"

    fun check(activity: Activity) {
        if (activity.packageName != PACKAGE_NAME) {
            activity.finish()
            throw SecurityException("Foreign package name: ${activity.packageName}")
        }
    }
}
