package com.norrarix.watch.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of a league's standings table (the backend's standings collection). */
@Serializable
data class Standing(
    val id: Int,
    @SerialName("league_id") val leagueId: Int = 0,
    val season: Int = 0,
    val rank: Int = 0,
    val team: String = "",
    val played: Int = 0,
    val points: Int = 0,
)
