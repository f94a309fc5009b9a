/*
 * Lists leagues fetched once per view creation and navigates to standings on a tap. The fetch runs
 * in the view's lifecycle scope. The loading and empty views are updated when it ends, whether it
 * succeeded or failed.
 */
package com.norrarix.watch.ui.leagues

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.stream.ConfigUrls
import app.stream.LeaguesAdapter
import app.stream.StandingsArgs
import com.norrarix.watch.R
import com.norrarix.watch.data.model.League
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.launch

/**
 * The leagues at the URL stored under `app_config`/`leagues_url`. A league opens its standings
 * table for its season.
 */
class LeaguesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_leagues, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click callback packs name, id and season into StandingsArgs as the standings
        // destination's arguments.
        val leaguesAdapter = LeaguesAdapter { league ->
            findNavController().navigate(
                R.id.action_leaguesFragment_to_standingsFragment,
                StandingsArgs(league.name, league.id, league.season).toBundle()
            )
        }
        view.findViewById<RecyclerView>(R.id.leaguesRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = leaguesAdapter
        }
        val loadingView = view.findViewById<View>(R.id.leaguesLoading)
        val emptyView = view.findViewById<View>(R.id.leaguesEmpty)
        val context = requireContext().applicationContext

        // Tied to the view lifecycle, so the fetch is cancelled when the view is destroyed and
        // never touches views that no longer exist.
        viewLifecycleOwner.lifecycleScope.launch {
            val leagues = try {
                SupabaseRepository.list(ConfigUrls.get(context, "leagues_url"), League.serializer())
            } catch (e: Exception) {
                Log.w("LeaguesFragment", "leagues not loaded", e)
                emptyList()
            }
            leaguesAdapter.submitList(leagues)
            loadingView.isVisible = false
            // The empty message appears only once loading has ended with no leagues, which
            // includes the failure case.
            emptyView.isVisible = leagues.isEmpty()
        }
    }
}
