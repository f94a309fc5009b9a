/*
 * Holds a TV settings record's activation code, empty by default.
 */
package com.norrarix.watch.ui.tv

import kotlinx.serialization.Serializable

@Serializable(with = TvActivationSettingsSerializer::class)
data class TvActivationSettings(val activationCode: String = "")
