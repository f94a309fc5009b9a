/*
 * Turns League lists submitted through ListAdapter into clickable rows. LeagueDiff lets the list
 * diff keep rows whose id is unchanged and rebind only those whose data changed.
 */
package app.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.data.model.League

/** League rows (item_league): name and season; a click hands the league to [onLeagueClick]. */
class LeaguesAdapter(private val onLeagueClick: (League) -> Unit) :
    ListAdapter<League, LeaguesAdapter.LeagueViewHolder>(LeagueDiff) {

    class LeagueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.leagueName)
        val season: TextView = view.findViewById(R.id.leagueSeason)
    }

    /**
     * The same id means the same row, and full data-class equality decides whether it must be
     * rebound, so a changed name or season redraws it.
     */
    private object LeagueDiff : DiffUtil.ItemCallback<League>() {
        override fun areItemsTheSame(oldItem: League, newItem: League): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: League, newItem: League): Boolean = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeagueViewHolder =
        LeagueViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_league, parent, false))

    override fun onBindViewHolder(holder: LeagueViewHolder, position: Int) {
        val league = getItem(position)
        holder.name.text = league.name
        // The season goes through the leagues_season string resource, which formats it for
        // display.
        holder.season.text = holder.itemView.context.getString(R.string.leagues_season, league.season)
        // The lambda captures the league of this bind, so a recycled row reports the league it now
        // shows.
        holder.itemView.setOnClickListener { onLeagueClick(league) }
    }
}
