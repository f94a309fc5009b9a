package app.stream

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrarix.watch.MyApplication
import com.norrarix.watch.data.model.Match
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The matches at the URL stored under `app_config`/`matches_url`, for the phone and TV live events
 * screens. A failed load keeps the matches held before.
 */
class TvLiveEventsViewModel : ViewModel() {
    private val _matches = MutableStateFlow<List<Match>>(emptyList())
    val matches: StateFlow<List<Match>> = _matches
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** Without [force], a call while loading, or with matches held, does nothing. */
    fun loadMatches(force: Boolean) {
        if (!force && (_loading.value || _matches.value.isNotEmpty())) return
        _loading.value = true
        viewModelScope.launch {
            try {
                val url = ConfigUrls.get(MyApplication.instance, "matches_url")
                _matches.value = SupabaseRepository.list(url, Match.serializer())
            } catch (e: Exception) {
                Log.w("TvLiveEventsViewModel", "matches not loaded", e)
            }
            _loading.value = false
        }
    }
}
