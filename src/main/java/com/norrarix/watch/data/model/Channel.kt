package com.norrarix.watch.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A channel as the backend's `channels` collection holds it; packageId names its package. */
@Serializable
data class Channel(
    val id: Int,
    val name: String,
    @SerialName("package_id") val packageId: Int,
)
