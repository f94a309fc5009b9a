package stream

/** The security scan's answer: safe when no spyware and no suspicious package was found. */
data class SecurityCheckResult(
    val isSafe: Boolean,
    val spywareApps: List<String>,
    val suspiciousApps: List<String>,
    val detectedPermissions: List<String>
)
