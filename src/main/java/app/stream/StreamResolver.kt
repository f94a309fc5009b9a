/*
 * Sets up playback of a channel stream into a PlayerView, holding the player, a job and an attempt
 * count. Helpers build HTTP data-source factories from a ChannelSource, follow HTML or script
 * redirects, resolve relative locations and sniff payload types by leading bytes.
 */
package app.stream

import android.content.Context
import android.util.Base64
import android.view.View
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Job
import unnamed.ChannelSource

class StreamResolver(
    val context: Context,
    val playerView: PlayerView,
    val anchorView: View
) {

    var player: ExoPlayer? = null
    var resolverCache: StreamResolverTask? = null
    var job: Job? = null
    /**
     * Counter for resolution attempts, starting at zero.
     */
    var attempts = 0

    /**
     * Created on first access to its value, then reused.
     */
    val clientLazy = lazy(StreamResolverTask(this, 10))

    /**
     * Built once per resolver and bound to this instance.
     */
    val listener = StreamResolverListener(this)

    companion object {

        // Checked against a body's first bytes with hasPrefix to recognise a playlist.
        @JvmField
        val m3uMagic = "#EXTM3U".toByteArray(TextCharsets.bytesCharset)
        @JvmField
        val xmlMagic = "<?xml".toByteArray(TextCharsets.bytesCharset)
        // MPEG transport stream packets begin with this sync byte.
        const val tsSyncByte: Byte = 0x47

        // Created once when the companion loads; its only trust manager is a StreamTrustManager.
        @JvmField
        val trustAllContext: SSLContext = run {
            val trustAll = arrayOf<TrustManager>(StreamTrustManager())
            SSLContext.getInstance("TLS").apply { init(null, trustAll, SecureRandom()) }
        }

        @JvmStatic
        fun buildHttpFactory(resolver: StreamResolver, source: ChannelSource): DefaultHttpDataSource.Factory {
            val headers = mutableMapOf(
                "Accept" to "*/*",
                "Accept-Encoding" to "identity",
                "Connection" to "keep-alive"
            )
            // A Referer header is added only for a non-blank referrer.
            source.referrer?.takeIf { it.isNotBlank() }?.let { headers["Referer"] = it }
            // A blank or null userAgent falls back to the fixed browser string; connect and read
            // each time out after 8 seconds.
            return DefaultHttpDataSource.Factory()
                .setUserAgent(
                    source.userAgent?.takeIf { it.isNotBlank() }
                        ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36"
                )
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers)
        }

        @JvmStatic
        fun findHtmlRedirect(resolver: StreamResolver, s: String): String? {
            // Group 1 captures the url value of a meta refresh tag, stopping at a quote,
            // whitespace or closing bracket.
            val metaRegex = Pattern.compile(
                "<meta[^>]+http-equiv=[\"']?refresh[\"']?[^>]+content=[\"'][^\"']*url=([^\"'\\s>]+)",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            )
            // A meta refresh match wins over any script redirect.
            metaRegex.matcher(s).also { if (it.find()) it.group(1)?.let { u -> return u } }
            // Matches window.location or window.location.href assigned a quoted string.
            val jsRegex = Pattern.compile(
                "window\\.location(?:\\.href)?\\s*=\\s*[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            )
            jsRegex.matcher(s).also { if (it.find()) it.group(1)?.let { u -> return u } }
            return null
        }

        @JvmStatic
        fun resolveUrl(resolver: StreamResolver, base: String, location: String): String {
            return try {
                if (location.startsWith("http://") || location.startsWith("https://")) return location
                // A protocol-relative location takes the base's scheme, so an https base yields an
                // https link.
                if (location.startsWith("//")) return "${URL(base).protocol}:$location"
                // Relative paths resolve against the base, so "seg.ts" against a base ending
                // "/live/index.html" ends "/live/seg.ts".
                URL(URL(base), location).toString()
            } catch (e: Exception) {
                // A malformed base or location returns the location unchanged.
                location
            }
        }

        @JvmStatic
        fun hexToBase64(s: String): String {
            require(s.length % 2 == 0) { "Bad hex: $s" }
            // Each pair of hex digits becomes one byte, so "0aff" gives 0x0A and 0xFF.
            val out = ByteArray(s.length / 2) { i ->
                ((Character.digit(s[i * 2], 16) shl 4) or Character.digit(s[i * 2 + 1], 16)).toByte()
            }
            // Those two bytes encode as "Cv8", URL-safe with no padding or line breaks.
            return Base64.encodeToString(out, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        }

        @JvmStatic
        fun openConnection(url: String): HttpURLConnection {
            return URL(url).openConnection() as HttpURLConnection
        }

        @JvmStatic
        fun hasPrefix(bytes: ByteArray, prefix: ByteArray): Boolean {
            // A shorter array never matches, and an empty prefix always does.
            if (bytes.size < prefix.size) return false
            for (i in prefix.indices) if (bytes[i] != prefix[i]) return false
            return true
        }
    }
}
