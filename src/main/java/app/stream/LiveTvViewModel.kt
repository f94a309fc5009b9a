/*
 * Loads packages and channels from the backend into one StateFlow for the live TV screens, and
 * fetches a channel's sources when asked. refresh runs in viewModelScope and replaces the whole
 * state only when both loads succeed; on failure it logs and the previous state stays. loadSources
 * is a suspend call the caller runs itself.
 */
package app.stream

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrarix.watch.data.model.Channel
import com.norrarix.watch.data.model.Package
import com.norrarix.watch.data.model.StreamSource
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import unnamed.ChannelSource

/** Packages and channels of the live TV screens, and each channel's sources, from the backend. */
class LiveTvViewModel : ViewModel() {

    data class UiState(
        val packages: List<Package> = emptyList(),
        val channels: List<Channel> = emptyList(),
    )

    /**
     * Must be assigned before it is read, or reading it throws.
     */
    lateinit var appContext: Context

    private val state = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = state

    fun refresh() {
        viewModelScope.launch {
            try {
                // The two requests run one after the other; if either throws, nothing is
                // published.
                val packages = SupabaseRepository.records("packages", Package.serializer())
                // A channel whose packageId matches no package sorts at -1, ahead of every group;
                // sortedBy is stable, so channels within a package keep the backend's order.
                val channels = SupabaseRepository.records("channels", Channel.serializer())
                // Grouped in package order, so each package's channels follow its divider row.
                state.value = UiState(
                    packages,
                    channels.sortedBy { channel -> packages.indexOfFirst { it.id == channel.packageId } },
                )
            } catch (e: Exception) {
                DebugLogger.log("live tv refresh failed: $e")
            }
        }
    }

    suspend fun loadSources(channel: Channel): List<ChannelSource> =
        try {
            // Only sources whose channel_id equals this channel's id are requested.
            SupabaseRepository.records("sources", StreamSource.serializer(), mapOf("channel_id" to channel.id))
        } catch (e: Exception) {
            DebugLogger.log("sources of ${channel.id} failed: $e")
            // A failed load looks to the caller like a channel with no sources.
            emptyList()
        }
}
