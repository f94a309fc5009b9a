package app.stream

/** An installed app the security scan flagged. */
data class DetectedApp(
    val packageName: String,
    val appName: String,
    val threatLevel: ThreatLevel,
    val description: String
)
