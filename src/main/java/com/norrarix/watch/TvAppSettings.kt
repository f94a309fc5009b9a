/*
 * Holds the activation code of the TV settings record, decoded by TvAppSettingsSerializer.
 */
package com.norrarix.watch

import kotlinx.serialization.Serializable

@Serializable(with = TvAppSettingsSerializer::class)
data class TvAppSettings(val activationCode: String = "")
