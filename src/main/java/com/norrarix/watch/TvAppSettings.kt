package com.norrarix.watch

import kotlinx.serialization.Serializable

@Serializable(with = `TvAppSettings$$serializer`::class)
data class TvAppSettings(val activationCode: String = "")
