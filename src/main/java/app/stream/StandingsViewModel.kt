package app.stream

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrarix.watch.data.model.Standing
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A league's standings for one season, in rank order. The rows are set before loading turns
 * false, since StandingsFragment reads them when loading changes. A failed load leaves no rows.
 */
class StandingsViewModel : ViewModel() {
    private val _standings = MutableStateFlow<List<Standing>>(emptyList())
    val standings: StateFlow<List<Standing>> = _standings
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** Without [force], a call while loading does nothing. */
    fun loadStandings(leagueId: Int, season: Int, force: Boolean = false) {
        if (!force && _loading.value) return
        _loading.value = true
        viewModelScope.launch {
            _standings.value = try {
                SupabaseRepository.records(
                    "standings", Standing.serializer(), mapOf("league_id" to leagueId, "season" to season)
                ).sortedBy { it.rank }
            } catch (e: Exception) {
                Log.w("StandingsViewModel", "standings not loaded", e)
                emptyList()
            }
            _loading.value = false
        }
    }
}
