/*
 * Shows a league's standings table for the league id, season and name passed as navigation
 * arguments. onCreateView checks six required views and builds a StandingsBinding, or throws
 * naming the first view it could not find. onViewCreated wires up the list, the retry button and
 * pull-to-refresh, then collects the view model's standings and loading flows. The binding exists
 * only from onCreateView until onDestroyView clears it. Data is requested only when the view model
 * holds no rows.
 */
package com.norrarix.watch.ui.standings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.norrarix.watch.R
import app.stream.StandingsArgs
import app.stream.StandingsAdapter
import app.stream.StandingsBinding
import app.stream.StandingsDiffCallback
import app.stream.StandingsViewModel
import app.stream.ViewLookup
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class StandingsFragment : Fragment() {
    private val navArgs: StandingsArgs by navArgs()
    private val viewModel: StandingsViewModel by viewModels()
    private var _binding: StandingsBinding? = null
    /**
     * Throws if read before onCreateView sets _binding or after onDestroyView clears it.
     */
    private val binding get() = _binding!!
    private lateinit var standingsAdapter: StandingsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_standings, container, false)
        // missingId always holds the id being checked, so the exception below names the first view
        // that came back null. For example, if progressBar is absent, the chain stops with
        // missingId = R.id.progressBar.
        var missingId = R.id.emptyView
        val emptyView = ViewLookup.findChild(R.id.emptyView, view) as TextView?
        if (emptyView != null) {
            missingId = R.id.leagueTitle
            val leagueTitle = ViewLookup.findChild(R.id.leagueTitle, view) as TextView?
            if (leagueTitle != null) {
                missingId = R.id.progressBar
                val progressBar = ViewLookup.findChild(R.id.progressBar, view) as ProgressBar?
                if (progressBar != null) {
                    missingId = R.id.retryButton
                    val retryButton = ViewLookup.findChild(R.id.retryButton, view) as MaterialButton?
                    if (retryButton != null) {
                        missingId = R.id.standingsRecyclerView
                        val standingsRecyclerView =
                            ViewLookup.findChild(R.id.standingsRecyclerView, view) as RecyclerView?
                        if (standingsRecyclerView != null) {
                            // The inflated root must itself be a SwipeRefreshLayout, or this cast
                            // throws; the refresh listener is set on it through binding.root.
                            val root = view as SwipeRefreshLayout
                            missingId = R.id.tableHeader
                            // La cabecera solo debe existir, no se guarda
                            if ((ViewLookup.findChild(R.id.tableHeader, view) as LinearLayout?) != null) {
                                _binding = StandingsBinding(
                                    root,
                                    emptyView,
                                    leagueTitle,
                                    progressBar,
                                    retryButton,
                                    standingsRecyclerView
                                )
                                return root
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.leagueTitle.text = navArgs.leagueName

        standingsAdapter = StandingsAdapter(StandingsDiffCallback(5))
        binding.standingsRecyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = standingsAdapter
            setHasFixedSize(true)
        }

        binding.retryButton.setOnClickListener {
            // Retry passes true as the third argument, which the first load below leaves out.
            viewModel.loadStandings(navArgs.leagueId, navArgs.season, true)
        }
        // A pull reloads like retry; the progress bar shows the load, so the spinner stops at once.
        binding.root.setOnRefreshListener {
            binding.root.isRefreshing = false
            viewModel.loadStandings(navArgs.leagueId, navArgs.season, true)
        }

        // The collectors run in the view lifecycle scope, so they stop before onDestroyView clears
        // the binding. collectLatest only returns when the flow completes, so standings get their
        // own child coroutine; if they were collected after loading in the same coroutine, that
        // collection would not start.
        viewLifecycleOwner.lifecycleScope.launch {
            launch {
                viewModel.standings.collectLatest { standingsList ->
                    standingsAdapter.updateList(standingsList)
                }
            }

            // Visibility is recomputed only when loading emits, reading the list at that moment.
            // With loading false and an empty list, the list is hidden and the empty text and
            // retry button show; with rows, only the list shows.
            viewModel.loading.collectLatest { isLoading ->
                updateUIState(isLoading, viewModel.standings.value.isEmpty())
            }
        }

        // A recreated view keeps the rows the view model already holds; only pull or retry forces
        // another load.
        if (viewModel.standings.value.isEmpty()) {
            viewModel.loadStandings(navArgs.leagueId, navArgs.season)
        }

    }

    /**
     * The progress bar follows isLoading alone, and isEmpty only matters once loading is false.
     */
    private fun updateUIState(isLoading: Boolean, isEmpty: Boolean) {
        binding.progressBar.isVisible = isLoading
        if (isLoading) {
            binding.emptyView.isVisible = false
            binding.retryButton.isVisible = false
            binding.standingsRecyclerView.isVisible = false
        } else {
            binding.standingsRecyclerView.isVisible = !isEmpty
            binding.emptyView.isVisible = isEmpty
            binding.retryButton.isVisible = isEmpty
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so the old view hierarchy can be released; any binding read after
        // this throws.
        _binding = null
    }
}
