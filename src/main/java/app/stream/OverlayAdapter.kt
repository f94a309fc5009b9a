/*
 * Holds a mixed list of packages and channels for the overlay and shows each by name in a TextView
 * row. updateItems swaps the whole list and redraws every row, with no diffing.
 */
package app.stream

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Channel
import com.norrarix.watch.data.model.Package

/** A list of the fullscreen overlay: packages or channels; a click hands the item and position on. */
class OverlayAdapter(
    private val onItemClick: (Any, Int) -> Boolean,
) : RecyclerView.Adapter<OverlayAdapter.OverlayHolder>() {

    /**
     * The root of item_live_tv_overlay must itself be a TextView, or the cast in
     * onCreateViewHolder fails.
     */
    class OverlayHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    private var items: List<Any> = emptyList()

    fun updateItems(list: List<Any>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OverlayHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_live_tv_overlay, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: OverlayHolder, position: Int) {
        val item = items[position]
        // Any other item type falls back to its toString.
        holder.name.text = when (item) {
            is Package -> item.name
            is Channel -> item.name
            else -> item.toString()
        }
        // The position is read at click time, so it stays right after items move; it is
        // NO_POSITION (-1) once the row has left the adapter. The callback's Boolean result is not
        // used.
        holder.name.setOnClickListener { onItemClick(item, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size
}
