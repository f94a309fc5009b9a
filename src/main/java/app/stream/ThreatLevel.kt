package app.stream

/** How dangerous a detected app is: HIGH for known spyware, MEDIUM for suspicious names. */
enum class ThreatLevel { HIGH, MEDIUM }
