/*
 * Shows the flagged apps of the security warning as item_detected_app rows, one per DetectedApp in
 * the fixed list given at construction. Each bind looks the row's text views up by id, since the
 * holder keeps no view references.
 */
package app.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrarix.watch.R

/** Rows of the security warning: the app's name, its package and its threat level. */
class DetectedAppsAdapter(private val apps: List<DetectedApp>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * An anonymous holder is enough because onBindViewHolder finds the views through itemView each
     * time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_detected_app, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val app = apps[position]
        val view: View = holder.itemView
        view.findViewById<TextView>(R.id.detectedAppName).text = app.appName
        view.findViewById<TextView>(R.id.detectedAppPackage).text = app.packageName
        // The threat text joins the enum name and the description, e.g. "HIGH · " followed by the
        // description.
        view.findViewById<TextView>(R.id.detectedAppThreat).text = "${app.threatLevel} · ${app.description}"
    }

    override fun getItemCount(): Int = apps.size
}
