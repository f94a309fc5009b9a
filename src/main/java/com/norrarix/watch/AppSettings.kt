package com.norrarix.watch

import kotlinx.serialization.Serializable

/** The backend's settings record. */
@Serializable(with = AppSettingsSerializer::class)
data class AppSettings(
    val activationCode: String? = null,
    val matchesApiUrl: String? = null,
    val leaguesApiUrl: String? = null,
)
