/*
 * Describes one stream: its name, its URL, and an optional user agent and referrer. It can be
 * parcelled between Android components and decoded from data that uses the key user_agent.
 */
package com.norrarix.watch.data.model

import android.annotation.SuppressLint
import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Parcelize
@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class StreamSource(
    val name: String = "",
    val url: String = "",
    @SerialName("user_agent") val userAgent: String? = null,
    val referrer: String? = null,
) : Parcelable
