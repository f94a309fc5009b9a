/*
 * Shows matches from TvLiveEventsViewModel in a list. The fragment collects the model's matches
 * and loading flows as combined pairs. Each pair updates the adapter, the loading view and the
 * empty view. A load is requested whenever the view is created.
 */
package com.norrarix.watch.ui.liveevents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.stream.MatchesAdapter
import app.stream.MatchesDiffCallback
import app.stream.TvLiveEventsViewModel
import com.norrarix.watch.R
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The phone's live events: the matches list of TvLiveEventsViewModel, a loading animation while it
 * loads, and a message when there are no matches.
 */
class LiveEventsFragment : Fragment() {
    /**
     * Scoped to this fragment through viewModels, so it survives configuration changes but not
     * leaving the fragment.
     */
    private val viewModel: TvLiveEventsViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_events, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val matchesAdapter = MatchesAdapter(MatchesDiffCallback(20))
        view.findViewById<RecyclerView>(R.id.matchesRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = matchesAdapter
        }
        val loadingView = view.findViewById<View>(R.id.eventsLoading)
        val emptyView = view.findViewById<View>(R.id.eventsEmpty)

        viewLifecycleOwner.lifecycleScope.launch {
            // combine emits once both flows have a value, then again whenever either changes, so
            // the views always show the latest pair.
            viewModel.matches.combine(viewModel.loading) { matches, loading -> matches to loading }
                .collect { (matches, loading) ->
                    matchesAdapter.submitList(matches)
                    loadingView.isVisible = loading
                    // While loading, the empty message stays hidden even for an empty list, so
                    // only the loading view shows.
                    emptyView.isVisible = !loading && matches.isEmpty()
                }
        }
        // Runs on every view creation, including a return from the back stack.
        viewModel.loadMatches(false)
    }
}
