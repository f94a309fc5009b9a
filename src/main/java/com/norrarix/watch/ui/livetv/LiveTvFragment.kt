package com.norrarix.watch.ui.livetv

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Rational
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.MainActivity
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Channel
import com.norrarix.watch.data.model.Package
import com.norrarix.watch.databinding.FragmentLiveTvBinding
import app.stream.AnimationCallback
import app.stream.CastHelper
import app.stream.ChannelsAdapter
import app.stream.DebugLogger
import app.stream.LiveTvPlayerListener
import app.stream.LiveTvViewModel
import app.stream.OverlayAdapter
import app.stream.PackagesAdapter
import app.stream.ScrollSyncListener
import app.stream.StreamSource
import kotlinx.coroutines.launch
import unnamed.ChannelSource

/**
 * Fragment for live TV playback with package and channel lists, search filters, a fullscreen mode,
 * picture-in-picture and a slide-in channel overlay. The player lives in a StreamSource holder
 * that outlives view recreation. The fullscreen, PiP and overlay flags decide how back presses,
 * rotation and PiP exits are handled.
 */
@UnstableApi
class LiveTvFragment : Fragment() {

    /**
     * Backing field for the view binding. It is non-null only between onCreateView and the end of
     * onDestroyView.
     */
    private var _binding: FragmentLiveTvBinding? = null
    /**
     * Throws if read while _binding is null, so it may only be used while the view exists.
     */
    internal val binding get() = _binding!!

    /**
     * Scoped to the activity, so the same view model instance survives this fragment's view being
     * destroyed and recreated.
     */
    val viewModel: LiveTvViewModel by activityViewModels()

    private lateinit var loadingContainerLayout: LinearLayout
    private lateinit var tvNetworkSpeed: TextView


    /**
     * Set once in onViewCreated or initPlayer and never cleared. onDestroy releases only its
     * player, not the holder.
     */
    internal var playerHolder: StreamSource? = null
    private var currentChannel: Channel? = null
    private var currentUrl: String? = null
    private var castHelper: CastHelper? = null

    /**
     * Sources of the channel being played, filled by playChannel. selectSource indexes into this
     * list, and the channels-list button is shown only when it holds more than one entry.
     */
    private var channelSources: List<ChannelSource> = emptyList()

    /**
     * The player control buttons stay null if findFullscreenContainer finds nothing. Every use
     * goes through ?. so the controls then do nothing.
     */
    private var fullscreenButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var castButton: ImageButton? = null
    private var menuButton: ImageButton? = null
    private var pipButton: ImageButton? = null
    private var channelsListButton: ImageButton? = null
    private var controlsLayout: LinearLayout? = null
    private var mediaRouteButton: MediaRouteButton? = null
    private var overlayScrollView: HorizontalScrollView? = null

    private lateinit var packagesAdapter: PackagesAdapter
    private lateinit var channelsAdapter: ChannelsAdapter
    private lateinit var packagesOverlayAdapter: OverlayAdapter
    private lateinit var channelsOverlayAdapter: OverlayAdapter

    private var channelsOverlayRoot: FrameLayout? = null
    private var overlayBackground: View? = null
    private var channelsOverlayContent: LinearLayout? = null

    /**
     * True from the moment the menu button opens the overlay until closeChannelsOverlay runs. Back
     * presses, PiP, pause and fullscreen exit check it to close the overlay first.
     */
    private var isOverlayOpen = false

    internal var selectedIndex = 0
    private var isFullscreen = false

    // Player resize mode; the previous one is restored when leaving fullscreen
    private var currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    /**
     * Holds the resize mode saved by enterFullscreen. exitFullscreen writes it back to both
     * currentResizeMode and the player view.
     */
    private var savedResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    /**
     * Records whether fullscreen was active when PiP was entered, so onPictureInPictureModeChanged
     * can return to the same layout.
     */
    private var restoreFullscreenAfterPip = false
    private var pipEnabled = false
    /**
     * Unfiltered data from the last uiState emission. The filters always start from these lists,
     * so clearing a search restores the full list.
     */
    private var packages: List<Package> = emptyList()
    private var channels: List<Channel> = emptyList()
    private val playerListener = LiveTvPlayerListener(this)

    companion object {

        // Returns without doing anything when PiP is unsupported. Otherwise it stores the
        // fullscreen state before asking the activity to shrink into a 16:9 PiP window.
        private fun enterPictureInPicture(fragment: LiveTvFragment) {
            if (!fragment.isPipSupported()) return
            fragment.restoreFullscreenAfterPip = fragment.isFullscreen

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                fragment.requireActivity().enterPictureInPictureMode(params)
            }
        }
        private fun filterChannels(
            fragment: LiveTvFragment,
            query: String,
        ) {
            // A blank query keeps all channels. Otherwise matching is a case-insensitive substring
            // test, so "news" matches "World News". Both the main list and the overlay list
            // receive the same result.
            val filtered =
                if (query.isEmpty()) fragment.channels
                else fragment.channels.filter {
                    it.name.contains(query, ignoreCase = true)
                }

            fragment.channelsAdapter.updateItems(filtered)
            fragment.channelsOverlayAdapter.updateItems(filtered)
        }

        private fun filterPackages(
            fragment: LiveTvFragment,
            query: String,
        ) {
            // Same rule as filterChannels, but applied to package names and to both package
            // adapters.
            val filtered =
                if (query.isEmpty()) fragment.packages
                else fragment.packages.filter {
                    it.name.contains(query, ignoreCase = true)
                }

            fragment.packagesAdapter.updateItems(filtered)
            fragment.packagesOverlayAdapter.updateItems(filtered)
        }


        private fun animatePress(
            view: View,
            onEnd: AnimationCallback
        ) {
            view.animate()
                .scaleX(0.85f)
                .scaleY(0.85f)
                .setDuration(100L)
                .withEndAction {
                    onEnd.onAnimationEnd()
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(100L)
                        .start()
                }
                .start()
        }


        /** Walks the view tree to find the container that holds the fullscreen button */
        private fun findFullscreenContainer(viewGroup: ViewGroup): ViewGroup? {

            // Loops over the direct children only. findViewById searches a child's whole subtree,
            // so the first direct child ViewGroup that contains exo_fullscreen is returned.
            // Returns null when no child holds the button.
            for (idx in 0 until viewGroup.childCount) {

                val child = viewGroup.getChildAt(idx)

                if (child is ViewGroup) {

                    if (child.findViewById<View>(R.id.exo_fullscreen) != null) {
                        return child
                    }

                    val found = findFullscreenContainer(child)
                    if (found != null) return found
                }
            }
            return null
        }
    }

    /**
     * Undoes enterFullscreen step by step. Callers set isFullscreen before calling, and the last
     * line sets it false again.
     */
    private fun exitFullscreen() {


        if (isOverlayOpen) {
            closeChannelsOverlay()
        }
        // Lock back to portrait
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Show system bars
        showSystemBars()

        // Show bottom navigation
        (requireActivity() as? MainActivity)?.setFullscreenMode(false)

        // Restore previous resize mode
        currentResizeMode = savedResizeMode
        // Writes the saved mode back. If fullscreen was entered from FIT, the player returns to
        // FIT instead of keeping FILL.
        binding.playerView.resizeMode = savedResizeMode

        // Restore player container height
        binding.playerContainer.layoutParams =
            (binding.playerContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                // A height of 0 in ConstraintLayout means match-constraints, so the container goes
                // back to the size its constraints give it in the portrait layout.
                height = 0
            }
        binding.contentLayout.visibility = View.VISIBLE
        // Hides the fullscreen-only buttons. setControlsVisible still keeps the play button
        // visible.
        setControlsVisible(false)
        overlayScrollView?.visibility = View.GONE

        isFullscreen = false
    }




    /**
     * Keeps the fullscreen layout in step with device rotation. Each branch flips isFullscreen
     * before acting.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val newOrientation = newConfig.orientation

        // The flag check stops repeated work. When the fullscreen button requests landscape,
        // isFullscreen is already true, so the config change that follows does not call
        // enterFullscreen a second time.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE && !isFullscreen) {
            isFullscreen = true
            enterFullscreen()
        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT && isFullscreen) {
            isFullscreen = false
            exitFullscreen()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stores the binding before returning its root, so onViewCreated can use binding.
        return FragmentLiveTvBinding.inflate(inflater, container, false).also { _binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looked up by id rather than through the binding, so the lateinit checks elsewhere guard
        // against use before this runs.
        loadingContainerLayout = view.findViewById(R.id.loading_container)
        tvNetworkSpeed = view.findViewById(R.id.tv_network_speed)

        // Hands the activity-scoped view model the application context rather than this fragment's
        // activity.
        viewModel.appContext = requireContext().applicationContext

        // Created only when none exists. The holder and its player therefore outlive view
        // recreation and are released in onDestroy; a recreated view hands the holder its views.
        if (playerHolder == null) {
            // Built only when no holder exists. The holder then creates no player until initPlayer
            // runs from onStart or onResume.
            playerHolder = StreamSource(
                requireContext(),
                binding.playerView, loadingContainerLayout,
                tvNetworkSpeed,
                binding.playerOverlayLogo
            )
        } else playerHolder?.apply {
            // A surviving holder still points at the views of the destroyed view, so it is given
            // the new ones here.
            playerView = binding.playerView
            loadingContainer = loadingContainerLayout
            networkSpeedText = tvNetworkSpeed
            overlayLogo = binding.playerOverlayLogo
        }

        // Initialize CastHelper; failures are ignored
        try {
            // If construction throws, castHelper stays null and onDestroyView skips the listener
            // cleanup.
            castHelper = CastHelper(requireContext())
        } catch (ignored: Exception) { }

        // Clicking a package scrolls the channel list to the first channel whose packageId matches
        // the package id, with both compared through toString. With no match the index is -1 and
        // nothing scrolls.
        packagesAdapter = PackagesAdapter { item: Package ->
            val index = channels.indexOfFirst { it.packageId.toString() == item.id.toString() }
            if (index >= 0) binding.channelsRecyclerView.scrollToPosition(index)
        }
        binding.packagesRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = packagesAdapter
            setHasFixedSize(true)
        }

        // The channel's position argument is ignored. A divider click scrolls the package list to
        // the position it reports.
        channelsAdapter = ChannelsAdapter(
            onChannelClick = { channel, _ -> playChannel(channel) },
            dividerPosClick = { position -> binding.packagesRecyclerView.scrollToPosition(position) },
        )
        binding.channelsRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = channelsAdapter
            setHasFixedSize(true)
        }


        // One listener instance is attached to both lists, so it receives scroll events from
        // either one.
        val syncScroll = ScrollSyncListener(this)
        binding.packagesRecyclerView.addOnScrollListener(syncScroll)
        binding.channelsRecyclerView.addOnScrollListener(syncScroll)

        // Choosing a package in the overlay narrows the overlay's channel list to that package's
        // channels. The main list is left unchanged.
        packagesOverlayAdapter = OverlayAdapter { item, _ ->
            val selected = item as Package
            channelsOverlayAdapter.updateItems(
                channels.filter { it.packageId.toString() == selected.id.toString() }
            )
            true
        }
        // Picking a channel in the overlay starts it and closes the overlay.
        channelsOverlayAdapter = OverlayAdapter { item, _ ->
            playChannel(item as Channel)
            closeChannelsOverlay()
            true
        }

        // Back closes the overlay first, then leaves fullscreen. Only when neither applies does it
        // pass the press on: it disables itself so the dispatcher goes to the next handler, then
        // re-enables itself for later presses.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            when {
                isOverlayOpen -> closeChannelsOverlay()
                isFullscreen -> exitFullscreen()
                else -> {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        binding.etSearchPackages.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed, so a search made only of spaces becomes empty and shows
                // the full list.
                filterPackages(this@LiveTvFragment, s?.toString().orEmpty().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.etSearchChannels.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterChannels(this@LiveTvFragment, s?.toString().orEmpty().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Only toggles the icon's selected state. No filtering is tied to it here.
        binding.ivFavFilterIcon.setOnClickListener { v -> v.isSelected = !v.isSelected }
        // Searches the player view's children for the control container and collects its buttons.
        // This must come before bindControls, which attaches listeners only to buttons found here.
        findFullscreenContainer(binding.playerView)?.let { controls ->
            fullscreenButton = controls.findViewById(R.id.exo_fullscreen)
            playButton = controls.findViewById(R.id.live_tv_play)
            castButton = controls.findViewById(R.id.live_tv_cast)
            menuButton = controls.findViewById(R.id.live_tv_menu)
            pipButton = controls.findViewById(R.id.live_tv_pip)
            channelsListButton = controls.findViewById(R.id.live_tv_sources)
            controlsLayout = controls.findViewById(R.id.live_tv_controls)
            mediaRouteButton = controls.findViewById(R.id.live_tv_media_route)
            overlayScrollView = controls.findViewById(R.id.live_tv_sources_scroll)
        }
        bindControls()

        // Keeps the play button's selected state in step with playback as the holder reports
        // changes.
        playerHolder?.onStateChanged = { playing -> playButton?.isSelected = playing }

        // Observe ViewModel
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission replaces both data lists and re-runs the filters with an empty query.
            // After any update the lists show all items, whatever text is in the search fields.
            viewModel.uiState.collect { state ->
                packages = state.packages
                channels = state.channels
                filterPackages(this@LiveTvFragment, "")
                filterChannels(this@LiveTvFragment, "")
            }
        }
        // Runs after the collector is launched, so the refreshed state is seen by it.
        viewModel.refresh()
    }


    /* -------------------------------------------------
     * 🎬 P L A Y E R
     * ------------------------------------------------*/
    private fun initPlayer() {

        // Covers the case where onStart or onResume runs before onViewCreated has created the
        // holder. No holder is built without a binding.
        if (playerHolder == null && _binding != null) {
            playerHolder = StreamSource(
                requireContext(),
                binding.playerView, loadingContainerLayout,
                tvNetworkSpeed,
                binding.playerOverlayLogo
            )
        }

        playerHolder?.let { holder ->
            val pv = holder.playerView
            val ctx = holder.context

            // A player is built only once per holder. After onDestroy releases it and sets it to
            // null, the next call builds a fresh one.
            if (holder.player == null) {
                try {
                    // Caps video selection at SD and allows adaptive switching across MIME types
                    // for both video and audio. Text track overrides are cleared.
                    val trackSelector = DefaultTrackSelector(ctx).apply {
                        setParameters(
                            buildUponParameters()
                            .setMaxVideoSizeSd()
                            .setForceHighestSupportedBitrate(false)
                            .setAllowVideoMixedMimeTypeAdaptiveness(true)
                            .setAllowAudioMixedMimeTypeAdaptiveness(true)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setPreferredTextLanguage(null)
                            .build()
                        )
                    }

                    // Prefers extension decoders over platform ones, and lets the player fall back
                    // to another decoder if initialisation fails.
                    val renderersFactory = DefaultRenderersFactory(ctx)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                        .setEnableDecoderFallback(true)

                    // Buffer settings in ms: at least 2000 and at most 50000 buffered. Playback
                    // starts after 1500, and resumes after 2000 following a rebuffer. 5000 ms of
                    // back buffer are kept, without retaining back to a keyframe.
                    val loadControl = DefaultLoadControl.Builder()
                        .setBufferDurationsMs(2000, 50000, 1500, 2000)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .setBackBuffer(5000, false)
                        .build()

                    ExoPlayer.Builder(ctx, renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .setBandwidthMeter(holder.bandwidthMeter)
                        .build().apply {
                            pv.player = this
                            pv.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                            addListener(holder.playerListener)
                            playWhenReady = true
                            // The player is stored in the holder last. If any earlier step throws,
                            // the catch leaves holder.player null and the next call tries again.
                            holder.player = this
                        }

                } catch (ignored: Exception) { }
            }
        }
        binding.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        playerHolder?.player?.setPlaybackSpeed(1.0f)
        // initPlayer can run from both onStart and onResume. Removing the listener before adding
        // it keeps it registered only once.
        playerHolder?.player?.removeListener(playerListener)
        playerHolder?.player?.addListener(playerListener)

        playerHolder?.onStateChanged = { playing -> playButton?.isSelected = playing }

        // After 300 ms the fullscreen controls are shown or hidden to match isFullscreen. In
        // fullscreen the channels-list button appears only when the channel has more than one
        // source.
        binding.playerView.postDelayed({
            if (isFullscreen) {
                controlsLayout?.visibility = View.VISIBLE
                fullscreenButton?.visibility = View.VISIBLE
                pipButton?.visibility = View.VISIBLE
                menuButton?.visibility = View.VISIBLE

                val castVisible = isPipSupported()
                if (castVisible) castButton?.visibility = View.VISIBLE else castButton?.visibility = View.GONE

                playButton?.visibility = View.VISIBLE
                channelsListButton?.visibility = if (channelSources.size > 1) View.VISIBLE else View.GONE
            } else {
                controlsLayout?.visibility = View.GONE
            }
        }, 300)
        // Reattaches the holder's player when the view has none, for example after the view was
        // recreated.
        if (binding.playerView.player == null)
            binding.playerView.player = playerHolder?.player
    }

    /**
     * True only on API 26+ and when the device reports the picture-in-picture feature.
     */
    private fun isPipSupported(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )
        } else {
            false
        }


    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        // In PiP the controller, overlay and lists are removed, so only the video shows.
        if (isInPictureInPictureMode) {
            binding.playerView.useController = false
            if (isOverlayOpen) closeChannelsOverlay()
            binding.contentLayout.visibility = View.GONE
        } else {
            binding.playerView.useController = true
            if (restoreFullscreenAfterPip) {
                isFullscreen = true
                // enterFullscreen saves currentResizeMode before switching to FILL. Resetting it
                // here makes it save the mode from before the first entry. Example: FIT before
                // fullscreen gives FILL during it; after PiP, without this line, FILL would be
                // saved and later restored.
                currentResizeMode = savedResizeMode // the mode from before the first entry
                enterFullscreen()
            } else {
                isFullscreen = false
                exitFullscreen()
            }
        }
    }



    /**
     * Logs the channel's name and ids, then loads its sources asynchronously.
     */
    private fun playChannel(channel: Channel) {
        DebugLogger.log(
            "\n        name       = ${channel.name}\n        id         = ${channel.id}\n        packageId  = ${channel.packageId}\n        "
        )

        currentChannel = channel
        if (::loadingContainerLayout.isInitialized) {
            loadingContainerLayout.visibility = View.VISIBLE
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Suspends until the sources are loaded, then starts the first one. If the list is
            // empty, selectSource returns at its bounds check and nothing new is played.
            channelSources = viewModel.loadSources(channel)
            selectSource(0)
        }
    }

    // Switches playback to the source at [index] of the current channel
    internal fun selectSource(index: Int) {
        // Out-of-range indexes are ignored. With 3 sources, index 3 or -1 changes nothing.
        val sources = channelSources
        if (index < 0 || index >= sources.size) return
        selectedIndex = index
        val source = sources[index]
        if (::loadingContainerLayout.isInitialized) {
            loadingContainerLayout.visibility = View.VISIBLE
        }
        currentUrl = source.url
        playerHolder?.let { holder ->
            val scope = lifecycleScope
            // Resets the holder's retry and speed counters and cancels any pending load. The
            // previous stream is then stopped and cleared before the new one is queued.
            holder.retryCount = 0
            holder.loadJob?.cancel()
            holder.player?.stop()
            holder.player?.clearMediaItems()
            holder.lastBytes = 0L
            holder.lastSpeedTimestamp = System.currentTimeMillis()
            holder.loadingContainer.visibility = View.VISIBLE
            holder.networkSpeedText.text = "0 B/s"
            holder.overlayLogo.visibility = View.GONE
            // The media item is set and prepared inside a coroutine on the fragment's lifecycle
            // scope. The job is stored so a later selectSource can cancel it.
            holder.loadJob = scope.launch {
                holder.player?.run {
                    setMediaItem(MediaItem.fromUri(source.url))
                    prepare()
                }
            }
        }
    }

    /**
     * Attaches click handlers to the buttons found in onViewCreated. Buttons that were not found
     * are skipped.
     */
    private fun bindControls() {
        fullscreenButton?.setOnClickListener {
            // The flag is set before entering or leaving fullscreen, so the rotation that follows
            // is ignored by onConfigurationChanged.
            if (isFullscreen) {
                isFullscreen = false
                exitFullscreen()
            } else {
                isFullscreen = true
                enterFullscreen()
            }
        }

        playButton?.apply {

            visibility = View.VISIBLE
            setOnClickListener {
                playerHolder?.player?.let { player ->
                    if (player.isPlaying) player.pause() else player.play()
                }
            }
        }

        menuButton?.setOnClickListener {
            if (isOverlayOpen) {
                closeChannelsOverlay()
            } else {
                // The overlay is inflated on first open and reused afterwards.
                if (channelsOverlayRoot == null) {
                    inflateChannelsOverlay()
                }

                packagesOverlayAdapter.updateItems(packages)
                channelsOverlayAdapter.updateItems(channels)

                // Fades the overlay in over 250 ms.
                channelsOverlayRoot?.apply {
                    alpha = 0f
                    visibility = View.VISIBLE
                    animate().alpha(1f).setDuration(250).start()
                }

                // Slides the content back to 0, undoing the leftward slide from
                // closeChannelsOverlay.
                channelsOverlayContent?.apply {
                    animate().translationX(0f).setDuration(250).start()
                }

                menuButton?.setImageResource(R.drawable.ic_x)
                isOverlayOpen = true
            }
        }


        // The overlay is closed before PiP so it is not in the small window.
        pipButton?.setOnClickListener {
            if (isOverlayOpen) {
                closeChannelsOverlay()
            }
            enterPictureInPicture(this)
        }

        if (isPipSupported()) {
            // Only acts once a source URL has been chosen. It then clicks the media route button
            // to open the cast route chooser.
            castButton?.setOnClickListener {
                if (currentUrl == null) return@setOnClickListener
                mediaRouteButton?.performClick()
            }
        } else {
            castButton?.visibility = View.GONE
        }

        controlsLayout?.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        // On API 24+ onStart already called initPlayer, so here it runs only when no player
        // exists. On older versions it runs only here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (playerHolder?.player == null) initPlayer()
        } else {
            initPlayer()
        }
        playerHolder?.player?.playWhenReady = true

        // Syncs the loading indicator with the player's state on return. Other states leave it as
        // it is.
        when (playerHolder?.player?.playbackState) {
            Player.STATE_BUFFERING ->
                if (::loadingContainerLayout.isInitialized) {
                    loadingContainerLayout.visibility = View.VISIBLE
                }
            Player.STATE_READY ->
                if (::loadingContainerLayout.isInitialized) {
                    loadingContainerLayout.visibility = View.GONE
                }
        }
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initPlayer()
        }
    }

    override fun onPause() {
        super.onPause()

        // While the activity is in PiP the video keeps playing. Otherwise playback is paused by
        // clearing playWhenReady.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            !requireActivity().isInPictureInPictureMode) {
            playerHolder?.player?.playWhenReady = false
        }

        if (isOverlayOpen) {
            closeChannelsOverlay()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any exception during cleanup is swallowed, so _binding is still set to null at the end.
        try {
            playerHolder?.player?.let { player -> player.removeListener(playerListener) }

            // Unregisters the cast session listener if CastHelper created one.
            castHelper?.let { helper ->
                val listener = helper.sessionListener
                if (listener != null) {
                    helper.castContext?.sessionManager?.removeSessionManagerListener(listener)
                }
            }

            closeChannelsOverlay()
            // Detaches the overlay from its parent view.
            channelsOverlayRoot?.let { root -> (root.parent as? ViewGroup)?.removeView(root)
            }


            // If the view is destroyed in fullscreen, the orientation lock is released and the
            // bars and bottom navigation are restored.
            if (isFullscreen) {
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                (requireActivity() as? MainActivity)?.setFullscreenMode(false)
                showSystemBars()
            }
        } catch (_: Exception) { }
        _binding = null
    }

    /**
     * Releases the player when the fragment itself is destroyed. The holder object is kept with a
     * null player.
     */
    override fun onDestroy() {
        super.onDestroy()
        playerHolder?.let { holder ->
            holder.loadJob?.cancel()
            holder.player?.release()
            holder.player = null
        }
    }

    // -------------------------------------------------------------------------
// Channels overlay
// -------------------------------------------------------------------------

    private fun inflateChannelsOverlay() {
        // Any failure while inflating leaves the overlay fields null, so closeChannelsOverlay
        // returns early.
        try {
            val inflater = layoutInflater
            // Inflated without attaching, then added to the player container, so it sits on top of
            // the player.
            val overlay = inflater.inflate(
                R.layout.overlay_channels_list,
                binding.playerContainer,
                false,
            )
            binding.playerContainer.addView(overlay)

            channelsOverlayRoot = overlay.findViewById(R.id.channels_overlay_root)
            overlayBackground = overlay.findViewById(R.id.overlay_background)
            channelsOverlayContent = overlay.findViewById(R.id.channels_overlay_content)

            val packagesRV = overlay.findViewById<RecyclerView>(R.id.packages_overlay_recycler)
            packagesRV.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = packagesOverlayAdapter
            }

            val channelsRV = overlay.findViewById<RecyclerView>(R.id.channels_overlay_recycler)
            channelsRV.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = channelsOverlayAdapter
            }

            // Tapping the dimmed background closes the overlay.
            overlayBackground?.setOnClickListener { closeChannelsOverlay() }

        } catch (_: Exception) { }
    }

    private fun closeChannelsOverlay() {
        // Returns early if the overlay was never inflated.
        val root    = channelsOverlayRoot    ?: return
        val content = channelsOverlayContent ?: return
        root.animate().alpha(0f).setDuration(300).start()
        // Slides the content left by its own width and fades the root over 300 ms. The root is
        // hidden only after the slide ends, so it stays visible while animating.
        content.animate()
            .translationX(-content.width.toFloat())
            .setDuration(300)
            .withEndAction { root.visibility = View.GONE }
            .start()

        menuButton?.setImageResource(R.drawable.ic_menu)
        isOverlayOpen = false
    }

    // -------------------------------------------------------------------------
// System bars helpers
// -------------------------------------------------------------------------

    private fun showSystemBars() {
        // Restores window insets fitting, then shows the system bars.
        WindowCompat.setDecorFitsSystemWindows(requireActivity().window, true)
        // Shows both status and navigation bars, including those that enterFullscreen did not
        // hide.
        val controller = WindowInsetsControllerCompat(requireActivity().window, requireActivity().window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun enterFullscreen() {
        // Must run before currentResizeMode is overwritten below, or exitFullscreen would restore
        // the fill mode.
        savedResizeMode = currentResizeMode

        // Sensor landscape allows either landscape direction, but not portrait.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Let the player draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(requireActivity().window, false)

        // Hide system bars
        val controller = WindowInsetsControllerCompat(requireActivity().window, requireActivity().window.decorView)
        controller.apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Only the navigation bar is hidden. It returns briefly when the user swipes from the
            // edge.
            hide(WindowInsetsCompat.Type.navigationBars())
        }

        // On API 28+ the window may draw into the display cutout area on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = requireActivity().window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            requireActivity().window.attributes = attributes
        }

        // Hide bottom navigation
        (requireActivity() as? MainActivity)?.setFullscreenMode(true)

        // FILL stretches the video to the whole screen, ignoring its aspect ratio.
        currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

        // Expand player container vertically
        binding.playerContainer.layoutParams =
            (binding.playerContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
            }

        // Hides the lists so the player has the full screen, then shows the fullscreen controls.
        binding.contentLayout.visibility = View.GONE
        setControlsVisible(true)
        overlayScrollView?.visibility = View.GONE
    }

    /**
     * The play button is always shown. PiP, menu and fullscreen follow show, and the cast button
     * follows it only when PiP is supported. The channels-list button needs both show and more
     * than one source.
     */
    private fun setControlsVisible(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        fullscreenButton?.visibility = visibility
        pipButton?.visibility        = visibility
        menuButton?.visibility       = visibility
        if (isPipSupported()) castButton?.visibility = visibility
        playButton?.visibility    = View.VISIBLE
        channelsListButton?.visibility = if (show && channelSources.size > 1) View.VISIBLE else View.GONE
    }
}
