package app.stream

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import com.norrarix.watch.ui.livetv.LiveTvFragment

/**
 * When a source has failed for good (the holder's retries are used up), plays the channel's next
 * source; selectSource ignores an index past the last one.
 */
@UnstableApi
class LiveTvPlayerListener(private val fragment: LiveTvFragment) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val holder = fragment.playerHolder ?: return
        if (holder.retryCount > StreamSource.MAX_RETRIES) {
            fragment.selectSource(fragment.selectedIndex + 1)
        }
    }
}
