package app.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Channel

/**
 * The channels list. The first channel of each package carries a divider row above it, so list
 * positions stay those of the channels. A divider click hands its package's ordinal (the n-th
 * package in the list) to [dividerPosClick].
 */
class ChannelsAdapter(
    private val onChannelClick: (Channel, Int) -> Unit,
    private val dividerPosClick: (Int) -> Unit,
) : RecyclerView.Adapter<ChannelsAdapter.ChannelHolder>() {

    class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        val divider: View = view.findViewById(R.id.live_tv_channel_divider)
        val name: TextView = view.findViewById(R.id.live_tv_channel_name)
    }

    var items: List<Channel> = emptyList()
        private set

    fun updateItems(list: List<Channel>) {
        items = list
        notifyDataSetChanged()
    }

    private fun startsPackage(position: Int) =
        position == 0 || items[position - 1].packageId != items[position].packageId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_live_tv_channel, parent, false)
    )

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.itemView.setOnClickListener { onChannelClick(item, holder.bindingAdapterPosition) }
        if (startsPackage(position)) {
            val ordinal = (0 until position).count { startsPackage(it) }
            holder.divider.visibility = View.VISIBLE
            holder.divider.setOnClickListener { dividerPosClick(ordinal) }
        } else {
            holder.divider.visibility = View.GONE
            holder.divider.setOnClickListener(null)
        }
    }

    override fun getItemCount() = items.size
}
