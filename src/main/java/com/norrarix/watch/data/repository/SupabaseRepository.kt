/*
 * Reads record lists over HTTP from a backend whose host and port come from Remote Config on each
 * call. records builds a collection URL with an optional equality filter and hands it to list,
 * which resolves it against the base URL, runs the request on the IO dispatcher and decodes the
 * response's items array with the given serializer.
 */
package com.norrarix.watch.data.repository

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.norrarix.watch.security.NativeSecrets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The app's backend: a PocketBase records API at http://<host>:<port>, both read from Remote
 * Config under NativeSecrets' keys.
 */
object SupabaseRepository {
    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read on every call, so a newly activated Remote Config value takes effect on the next
     * request.
     */
    fun baseUrl(): HttpUrl {
        val config = Firebase.remoteConfig
        return "http://${config.getString(NativeSecrets.getPbHostKey())}:${config.getLong(NativeSecrets.getPbPortKey())}/".toHttpUrl()
    }

    /** Records of [collection] whose fields equal the values in [filter]. */
    suspend fun <T> records(collection: String, serializer: KSerializer<T>, filter: Map<String, Any> = emptyMap()): List<T> {
        val url = baseUrl().newBuilder().addPathSegments("api/collections/$collection/records")
            .addQueryParameter("perPage", "500")
        if (filter.isNotEmpty()) {
            // Each pair becomes key='value', and pairs are joined with &&; e.g. league_id 3 and
            // season 2024 give (league_id='3' && season='2024').
            url.addQueryParameter("filter", filter.entries.joinToString(" && ", "(", ")") { "${it.key}='${it.value}'" })
        }
        return list(url.build().toString(), serializer)
    }

    /** The `items` of a records list at [url]; a relative URL is taken from the backend. */
    suspend fun <T> list(url: String, serializer: KSerializer<T>): List<T> = withContext(Dispatchers.IO) {
        // An absolute URL, such as the stored matches_url, replaces the base, while a relative one
        // is resolved against it.
        val request = Request.Builder().url(baseUrl().resolve(url) ?: throw IOException("bad url $url")).build()
        val body = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body!!.string()
        }
        // Only the items field is decoded, and a body without it throws; unknown fields in each
        // record are ignored.
        json.decodeFromJsonElement(ListSerializer(serializer), json.parseToJsonElement(body).jsonObject.getValue("items"))
    }

    @Serializable(with = SupabaseRepositoryViewerPresenceSerializer::class)
    data class ViewerPresence(val userId: String, val joinedAt: String)
}
