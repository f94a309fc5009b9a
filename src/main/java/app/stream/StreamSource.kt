package app.stream

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import java.util.Locale

/**
 * Holds the live TV player and its views: the loading view while buffering, the network speed
 * text fed by the bandwidth meter, and a few retries of the same source after an error.
 */
@UnstableApi
class StreamSource(
    val context: Context,
    var playerView: PlayerView,
    var loadingContainer: View,
    var networkSpeedText: TextView,
    var overlayLogo: View,
) {
    var player: ExoPlayer? = null
    var onStateChanged: ((Boolean) -> Unit)? = null
    var retryCount = 0
    var loadJob: Job? = null
    var lastBytes = 0L
    var lastSpeedTimestamp = 0L

    val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter.Builder(context).build().apply {
        addEventListener(Handler(Looper.getMainLooper())) { _, bytesTransferred, _ ->
            showSpeed(bytesTransferred)
        }
    }

    val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> loadingContainer.visibility = View.VISIBLE
                Player.STATE_READY -> {
                    loadingContainer.visibility = View.GONE
                    overlayLogo.visibility = View.GONE
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            onStateChanged?.invoke(isPlaying)
        }

        // Runs before the fragment's LiveTvPlayerListener (added later), which moves on to the
        // next source once retryCount has passed MAX_RETRIES.
        override fun onPlayerError(error: PlaybackException) {
            retryCount++
            if (retryCount <= MAX_RETRIES) {
                player?.prepare()
            } else {
                loadingContainer.visibility = View.GONE
            }
        }
    }

    /** Bytes per second since lastSpeedTimestamp, then a new sample starts. */
    private fun showSpeed(bytesTransferred: Long) {
        lastBytes += bytesTransferred
        val now = System.currentTimeMillis()
        val elapsed = now - lastSpeedTimestamp
        if (elapsed <= 0) return
        val perSecond = lastBytes * 1000 / elapsed
        networkSpeedText.text = when {
            perSecond < 1024 -> "$perSecond B/s"
            perSecond < 1024 * 1024 -> String.format(Locale.US, "%.1f KB/s", perSecond / 1024.0)
            else -> String.format(Locale.US, "%.1f MB/s", perSecond / (1024.0 * 1024.0))
        }
        lastBytes = 0L
        lastSpeedTimestamp = now
    }

    companion object {
        const val MAX_RETRIES = 3
    }
}
