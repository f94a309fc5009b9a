package com.norrarix.watch.data.model

import kotlinx.serialization.Serializable

/** A channel package as the backend's `packages` collection holds it. */
@Serializable
data class Package(
    val id: Int,
    val name: String,
)
