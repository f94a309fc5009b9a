package com.norrarix.watch.data.model

import kotlinx.serialization.Serializable

/** A league of the backend's leagues list; its id and season select a standings table. */
@Serializable
data class League(
    val id: Int,
    val name: String = "",
    val season: Int = 0,
)
