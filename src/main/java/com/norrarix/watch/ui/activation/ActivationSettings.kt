/*
 * Carries a settings record's activation code, empty by default.
 */
package com.norrarix.watch.ui.activation

import kotlinx.serialization.Serializable

@Serializable(with = ActivationSettingsSerializer::class)
data class ActivationSettings(val activationCode: String = "")
