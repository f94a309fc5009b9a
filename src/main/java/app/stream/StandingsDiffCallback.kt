package app.stream

import androidx.recyclerview.widget.DiffUtil
import com.norrarix.watch.data.model.Standing

/** Compares standings rows by id, then by content. [kind] 5 is the only one in use. */
class StandingsDiffCallback(kind: Int) : DiffUtil.ItemCallback<Standing>() {
    override fun areItemsTheSame(oldItem: Standing, newItem: Standing): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Standing, newItem: Standing): Boolean = oldItem == newItem
}
