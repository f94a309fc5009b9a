/*
 * Shows Package names in TextView rows, and updateItems replaces the list and redraws all rows.
 * items can be read from outside, so other code can map a package id to its row index, but only
 * updateItems changes it.
 */
package app.stream

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R
import com.norrarix.watch.data.model.Package

/** The packages list; a click hands the package to [onPackageClick]. */
class PackagesAdapter(
    private val onPackageClick: (Package) -> Unit,
) : RecyclerView.Adapter<PackagesAdapter.PackageHolder>() {

    /**
     * The root of item_live_tv_package must be a TextView for the cast in onCreateViewHolder.
     */
    class PackageHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    var items: List<Package> = emptyList()
        private set

    fun updateItems(list: List<Package>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PackageHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_live_tv_package, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: PackageHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // Each bind sets a new listener for the package now at this position.
        holder.name.setOnClickListener { onPackageClick(item) }
    }

    override fun getItemCount() = items.size
}
