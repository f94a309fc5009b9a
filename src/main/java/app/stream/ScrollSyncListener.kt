package app.stream

import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.ui.livetv.LiveTvFragment

/** Scrolling the channel list keeps the packages list on the package of the first channel in view. */
@UnstableApi
class ScrollSyncListener(private val fragment: LiveTvFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Attached to both lists; only the channel list leads.
        val channels = recyclerView.adapter as? ChannelsAdapter ?: return
        val first = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return
        val channel = channels.items.getOrNull(first) ?: return
        val packagesList = fragment.binding.packagesRecyclerView
        val packages = packagesList.adapter as? PackagesAdapter ?: return
        val index = packages.items.indexOfFirst { it.id == channel.packageId }
        if (index >= 0) packagesList.scrollToPosition(index)
    }
}
