package com.norrarix.watch.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A match of the backend's matches list, shown on the live events screens. */
@Serializable
data class Match(
    val id: Int,
    @SerialName("home_team") val homeTeam: String = "",
    @SerialName("away_team") val awayTeam: String = "",
    @SerialName("match_time") val matchTime: String = "",
    val status: String = "",
)
