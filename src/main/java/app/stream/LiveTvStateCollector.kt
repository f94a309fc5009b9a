/*
 * Collects one of five view-model event flows into a LiveTvStateHandler given a matching index, so
 * each handler knows which flow feeds it.
 */
package app.stream

import com.norrarix.watch.ui.livetv.LiveTvFragment

class LiveTvStateCollector(
    private val kind: Int,
    private val fragment: LiveTvFragment
) {
    suspend fun collectState() {
        // Any kind outside 0 to 3, negatives included, collects fifthEvents with index 4; each
        // collect suspends for as long as its flow runs.
        when (kind) {
            0 -> fragment.viewModel.firstEvents.collect(LiveTvStateHandler(fragment, 0))
            1 -> fragment.viewModel.secondEvents.collect(LiveTvStateHandler(fragment, 1))
            2 -> fragment.viewModel.thirdEvents.collect(LiveTvStateHandler(fragment, 2))
            3 -> fragment.viewModel.fourthEvents.collect(LiveTvStateHandler(fragment, 3))
            else -> fragment.viewModel.fifthEvents.collect(LiveTvStateHandler(fragment, 4))
        }
    }
}
