/*
 * Plays live channels on a TV through an ExoPlayer that is created with the view and released when
 * the view is destroyed. State from the activity-scoped LiveTvViewModel fills both lists and is
 * cached in channels, so a package click can filter without a new fetch. A channel click asks the
 * model for sources and plays the first one. The model is refreshed only while it holds no
 * channels.
 */
package com.norrarix.watch.ui.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.stream.ChannelsAdapter
import app.stream.LiveTvViewModel
import app.stream.PackagesAdapter
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Channel
import com.norrarix.watch.data.model.Package
import kotlinx.coroutines.launch

/**
 * Live TV on a TV: packages and channels in D-pad lists beside the player. Choosing a package
 * narrows the channels to it; choosing a channel plays its first source. The player lives as long
 * as the view.
 */
class TvLiveTvFragment : Fragment() {

    /**
     * Activity-scoped, so loaded state is shared with the activity's other fragments and kept when
     * this view is recreated.
     */
    private val viewModel: LiveTvViewModel by activityViewModels()

    private var player: ExoPlayer? = null
    /**
     * The last full channel list from the model. Package clicks filter this copy, and a later
     * state emission replaces any filter with the full list.
     */
    private var channels: List<Channel> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_tv_live_tv, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The application context is given because the model outlives this fragment's view.
        viewModel.appContext = requireContext().applicationContext

        player = ExoPlayer.Builder(requireContext()).build().also {
            view.findViewById<PlayerView>(R.id.tvPlayerView).player = it
        }

        val packagesList = view.findViewById<RecyclerView>(R.id.tvPackagesRecyclerView)
        val channelsList = view.findViewById<RecyclerView>(R.id.tvChannelsRecyclerView)

        val channelsAdapter = ChannelsAdapter(
            onChannelClick = { channel, _ -> playChannel(channel) },
            dividerPosClick = { position -> packagesList.scrollToPosition(position) },
        )
        val packagesAdapter = PackagesAdapter { item: Package ->
            channelsAdapter.updateItems(channels.filter { it.packageId == item.id })
            channelsList.requestFocus()
        }
        packagesList.layoutManager = LockEdgeLinearLayoutManager(requireContext(), RecyclerView.VERTICAL)
        packagesList.adapter = packagesAdapter
        channelsList.layoutManager = LockEdgeLinearLayoutManager(requireContext(), RecyclerView.VERTICAL)
        channelsList.adapter = channelsAdapter

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                channels = state.channels
                packagesAdapter.updateItems(state.packages)
                channelsAdapter.updateItems(state.channels)
                // Focus moves to the channels whenever a state with channels arrives, including
                // after a refresh.
                if (state.channels.isNotEmpty()) channelsList.requestFocus()
            }
        }
        // Refreshes only while the list is empty, so returning to this screen reuses loaded
        // channels.
        if (viewModel.uiState.value.channels.isEmpty()) viewModel.refresh()
    }

    private fun playChannel(channel: Channel) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A channel with no sources plays nothing.
            val source = viewModel.loadSources(channel).firstOrNull() ?: return@launch
            // player is null after onDestroyView, and the view scope running this block is
            // cancelled then too.
            player?.run {
                setMediaItem(MediaItem.fromUri(source.url))
                prepare()
                play()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released with the view, because the player is bound to this view's PlayerView.
        player?.release()
        player = null
    }
}
