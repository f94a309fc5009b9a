/*
 * Gives typed access to the root and nine child views of the fragment_live_tv layout, so callers
 * read fields instead of repeating lookups. inflate builds the layout without attaching it, adds
 * it to the parent only when asked, then hands it to bind. bind looks up each child by id in a
 * fixed order and either builds the binding or throws, naming the first id it could not find.
 */
package com.norrarix.watch.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.stream.ViewLookup
import com.norrarix.watch.R

/** The views of fragment_live_tv that LiveTvFragment binds. */
class FragmentLiveTvBinding(
    val root: ConstraintLayout,
    val channelsRecyclerView: RecyclerView,
    val contentLayout: LinearLayout,
    val etSearchChannels: EditText,
    val etSearchPackages: EditText,
    val ivFavFilterIcon: ImageView,
    val packagesRecyclerView: RecyclerView,
    val playerContainer: FrameLayout,
    val playerOverlayLogo: ImageView,
    val playerView: PlayerView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLiveTvBinding {
            // The layout is inflated with attachToRoot false and added by hand, so the returned
            // view is always the layout's own root, which bind then casts. When parent is null,
            // nothing is attached even if attachToParent is true.
            val view = inflater.inflate(R.layout.fragment_live_tv, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): FragmentLiveTvBinding {
            // missingId is advanced before each lookup, so an early return still holds the id that
            // failed. For example, with contentLayout absent the exception names
            // R.id.contentLayout.
            var missingId = R.id.channelsRecyclerView
            run missing@{
                val channelsRecyclerView = ViewLookup.findChild(missingId, view) as RecyclerView? ?: return@missing
                missingId = R.id.contentLayout
                val contentLayout = ViewLookup.findChild(missingId, view) as LinearLayout? ?: return@missing
                missingId = R.id.etSearchChannels
                val etSearchChannels = ViewLookup.findChild(missingId, view) as EditText? ?: return@missing
                missingId = R.id.etSearchPackages
                val etSearchPackages = ViewLookup.findChild(missingId, view) as EditText? ?: return@missing
                missingId = R.id.ivFavFilterIcon
                val ivFavFilterIcon = ViewLookup.findChild(missingId, view) as ImageView? ?: return@missing
                missingId = R.id.packagesRecyclerView
                val packagesRecyclerView = ViewLookup.findChild(missingId, view) as RecyclerView? ?: return@missing
                missingId = R.id.playerContainer
                val playerContainer = ViewLookup.findChild(missingId, view) as FrameLayout? ?: return@missing
                missingId = R.id.playerOverlayLogo
                val playerOverlayLogo = ViewLookup.findChild(missingId, view) as ImageView? ?: return@missing
                missingId = R.id.playerView
                val playerView = ViewLookup.findChild(missingId, view) as PlayerView? ?: return@missing
                // Reached only when all nine lookups succeed. A root that is not a
                // ConstraintLayout fails the cast here, not with the missing-view message.
                return FragmentLiveTvBinding(
                    view as ConstraintLayout, channelsRecyclerView, contentLayout, etSearchChannels,
                    etSearchPackages, ivFavFilterIcon, packagesRecyclerView, playerContainer,
                    playerOverlayLogo, playerView,
                )
            }
            // Runs only after an early return from the labelled block, because the success path
            // returns from bind directly.
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
    }
}
