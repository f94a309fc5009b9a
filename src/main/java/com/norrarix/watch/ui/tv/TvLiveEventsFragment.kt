/*
 * TV list of matches from TvLiveEventsViewModel, with a Lottie animation shown while loading.
 * onCreateView requires the list and the animation view, throwing with the first missing id.
 * onViewCreated sets the list up for D-pad focus and starts three collectors in the view lifecycle
 * scope, which stop when the view is destroyed. Two of them read the same matches flow: one hands
 * each list to the adapter, the other moves focus to the list when it is not empty. Matches are
 * requested only when the view model holds none.
 */
package com.norrarix.watch.ui.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.norrarix.watch.R
import app.stream.MatchesAdapter
import app.stream.MatchesDiffCallback
import app.stream.TvLiveEventsBinding
import app.stream.TvLiveEventsViewModel
import app.stream.ViewLookup
import kotlinx.coroutines.launch

class TvLiveEventsFragment : Fragment() {

    private var _binding: TvLiveEventsBinding? = null
    private val binding get() = _binding!!

    private lateinit var matchesAdapter: MatchesAdapter

    private val viewModel: TvLiveEventsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tv_live_events, container, false)
        // The root is cast before any lookup, so a wrong root type throws ClassCastException
        // instead of the missing-view error.
        val root = view as ConstraintLayout
        // missingId names the view whose lookup came back null; e.g. a missing animation view
        // gives R.id.progressBar.
        var missingId = R.id.matchesRecyclerView
        val matchesRecyclerView = ViewLookup.findChild(R.id.matchesRecyclerView, view) as RecyclerView?
        if (matchesRecyclerView != null) {
            missingId = R.id.progressBar
            val progressBar = ViewLookup.findChild(R.id.progressBar, view) as LottieAnimationView?
            if (progressBar != null) {
                _binding = TvLiveEventsBinding(root, matchesRecyclerView, progressBar)
                return root
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        matchesAdapter = MatchesAdapter(MatchesDiffCallback(20))
        binding.matchesRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = matchesAdapter
            setHasFixedSize(true)
            // The list can take D-pad focus but not touch focus. FOCUS_AFTER_DESCENDANTS lets a
            // row take focus first, and the list itself only when no row can.
            isFocusable = true
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        // collect suspends for as long as the flow is active, so each consumer needs its own
        // launch; in one coroutine only the first would ever run.
        viewLifecycleOwner.lifecycleScope.launch {
             viewModel.matches.collect { matches ->
                matchesAdapter.submitList(matches)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
             viewModel.loading.collect { isLoading ->
                if (isLoading) {
                    binding.progressBar.visibility = View.VISIBLE
                } else {
                    binding.progressBar.visibility = View.GONE
                }
            }
        }

        // Runs beside the adapter collector. A non-empty list pulls focus to the list on every
        // emission, including later updates.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.matches.collect { matches ->
                // Lleva el foco a la lista cuando hay partidos
                if (matches.isNotEmpty()) {
                    binding.matchesRecyclerView.requestFocus()
                }
            }
        }

        if (viewModel.matches.value.isEmpty()) {
            // Skipped when matches already exist, so a recreated view keeps the list the view
            // model holds.
            viewModel.loadMatches(false)
        }
    }
}
