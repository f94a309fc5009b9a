/*
 * Binds Match values submitted through ListAdapter to item_match rows, and the MatchesDiffCallback
 * passed in decides which rows are rebound after a new list. Fields are copied as they are, with
 * no formatting, so matchTime and status appear exactly as the backend sent them.
 */
package app.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Match

/** Match rows (item_match): both teams, the time and the status. Rows are focusable for the D-pad. */
class MatchesAdapter(diffCallback: MatchesDiffCallback) : ListAdapter<Match, MatchesAdapter.MatchViewHolder>(diffCallback) {

    /**
     * The four text views are looked up once, when the holder is created, so a bind only sets
     * text.
     */
    class MatchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val homeTeam: TextView = view.findViewById(R.id.homeTeam)
        val awayTeam: TextView = view.findViewById(R.id.awayTeam)
        val matchTime: TextView = view.findViewById(R.id.matchTime)
        val matchStatus: TextView = view.findViewById(R.id.matchStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder =
        MatchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_match, parent, false))

    /**
     * No click listener is set here.
     */
    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        val match = getItem(position)
        holder.homeTeam.text = match.homeTeam
        holder.awayTeam.text = match.awayTeam
        holder.matchTime.text = match.matchTime
        holder.matchStatus.text = match.status
    }
}
