package app.stream

import androidx.recyclerview.widget.DiffUtil
import com.norrarix.watch.data.model.Match

/** Compares matches by id, then by content. [kind] 20 is the only one in use. */
class MatchesDiffCallback(kind: Int) : DiffUtil.ItemCallback<Match>() {
    override fun areItemsTheSame(oldItem: Match, newItem: Match): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Match, newItem: Match): Boolean = oldItem == newItem
}
