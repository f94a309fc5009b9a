package com.norrarix.watch.security

import android.content.Context
import android.content.pm.PackageManager
import stream.SecurityCheckResult

/**
 * Scans the installed packages: known spyware by package name, suspicious apps by a dangerous
 * keyword in the package name or label, and the dangerous permissions those apps request.
 */
class SecurityChecker(private val context: Context) {

    fun performSecurityCheck(): SecurityCheckResult {
        val spyware = mutableListOf<String>()
        val suspicious = mutableListOf<String>()
        val permissions = sortedSetOf<String>()
        @Suppress("DEPRECATION")
        for (info in context.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            val name = info.packageName
            if (name == context.packageName) continue
            val text = "$name ${getAppName(name)}".lowercase()
            when {
                name in SPYWARE_PACKAGES -> spyware += name
                DANGEROUS_KEYWORDS.any { it in text } -> suspicious += name
                else -> continue
            }
            info.requestedPermissions?.filterTo(permissions) { it in DANGEROUS_PERMISSIONS }
        }
        return SecurityCheckResult(spyware.isEmpty() && suspicious.isEmpty(), spyware, suspicious, permissions.toList())
    }

    /** The app's label, or its package name when it has none (or is not installed). */
    fun getAppName(packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString().ifBlank { packageName }
    } catch (_: PackageManager.NameNotFoundException) {
        packageName
    }

    companion object {
        private val SPYWARE_PACKAGES = setOf(
            "com.mspy.lite", "com.flexispy.android", "com.hoverwatch.app", "com.spyzie.app", "com.thetruthspy.app"
        )
        private val DANGEROUS_KEYWORDS = listOf("spy", "keylogger", "stalker", "spouse")
        private val DANGEROUS_PERMISSIONS = setOf(
            "android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_CALL_LOG",
            "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_CONTACTS", "android.permission.CAMERA", "android.permission.BIND_ACCESSIBILITY_SERVICE"
        )
    }
}
