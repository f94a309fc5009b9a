/*
 * Runs a SuspendTask built with the fragment and code 2 whenever the fragment's view lifecycle is
 * at least STARTED.
 */
package app.stream

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.norrarix.watch.ui.livetv.LiveTvFragment

class LiveTvLifecycleCollector(
    private val fragment: LiveTvFragment
) {
    suspend fun collectLifecycle() {
        // Restarts the task on each return to STARTED, and suspends until the view lifecycle is
        // destroyed.
        fragment.viewLifecycleOwner.repeatOnLifecycle(
            Lifecycle.State.STARTED,
            SuspendTask(fragment, 2)
        )
    }
}
