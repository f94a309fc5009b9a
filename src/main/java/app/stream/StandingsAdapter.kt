/*
 * Binds Standing rows submitted through updateList to item_standing views, and the
 * StandingsDiffCallback passed in decides which rows change. The rows are shown in the order
 * given, so ranking order comes from the caller.
 */
package app.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Standing

/** Standings rows (item_standing) in the columns of fragment_standings' tableHeader. */
class StandingsAdapter(diffCallback: StandingsDiffCallback) :
    ListAdapter<Standing, StandingsAdapter.StandingViewHolder>(diffCallback) {

    class StandingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rank: TextView = view.findViewById(R.id.standingRank)
        val team: TextView = view.findViewById(R.id.standingTeam)
        val played: TextView = view.findViewById(R.id.standingPlayed)
        val points: TextView = view.findViewById(R.id.standingPoints)
    }

    /**
     * submitList computes the diff off the main thread, and the list on screen switches when it
     * finishes.
     */
    fun updateList(list: List<Standing>) = submitList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StandingViewHolder =
        StandingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_standing, parent, false))

    override fun onBindViewHolder(holder: StandingViewHolder, position: Int) {
        val row = getItem(position)
        // Numbers are converted with toString, so a field missing from the backend shows its
        // default 0.
        holder.rank.text = row.rank.toString()
        holder.team.text = row.team
        holder.played.text = row.played.toString()
        holder.points.text = row.points.toString()
    }
}
