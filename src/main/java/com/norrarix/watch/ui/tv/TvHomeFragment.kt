/*
 * TV home screen with two focusable cards that navigate to the live TV and live events screens.
 * onCreateView checks nine required views, throwing with the first missing id, but keeps only the
 * two cards and the logo in TvHomeBinding. onViewCreated loads the logo and sets each card's click
 * and focus listeners. onResume then focuses the live TV card once the view's queued work has run.
 * The binding is valid from onCreateView until onDestroyView clears it.
 */
package com.norrarix.watch.ui.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.norrarix.watch.R
import app.stream.CardClickListener
import app.stream.CardFocusListener
import app.stream.TvHomeBinding
import app.stream.ViewLookup

class TvHomeFragment : Fragment() {

    private var _binding: TvHomeBinding? = null
    private val binding get() = _binding!!


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tv_home, container, false)
        // Each step sets missingId before its lookup. If liveTvIcon is absent, the exception names
        // liveTvIcon even though the five views checked before it were found.
        var missingId = R.id.liveEventsCard
        val liveEventsCard = ViewLookup.findChild(R.id.liveEventsCard, view) as MaterialCardView?
        if (liveEventsCard != null) {
            missingId = R.id.liveEventsIcon
            if ((ViewLookup.findChild(R.id.liveEventsIcon, view) as ImageView?) != null) {
                missingId = R.id.liveEventsMatches
                if ((ViewLookup.findChild(R.id.liveEventsMatches, view) as TextView?) != null) {
                    missingId = R.id.liveEventsTitle
                    if ((ViewLookup.findChild(R.id.liveEventsTitle, view) as TextView?) != null) {
                        missingId = R.id.liveTvCard
                        val liveTvCard = ViewLookup.findChild(R.id.liveTvCard, view) as MaterialCardView?
                        if (liveTvCard != null) {
                            missingId = R.id.liveTvChannels
                            if ((ViewLookup.findChild(R.id.liveTvChannels, view) as TextView?) != null) {
                                missingId = R.id.liveTvIcon
                                if ((ViewLookup.findChild(R.id.liveTvIcon, view) as ImageView?) != null) {
                                    missingId = R.id.liveTvTitle
                                    if ((ViewLookup.findChild(R.id.liveTvTitle, view) as TextView?) != null) {
                                        missingId = R.id.logo_app
                                        val logoApp = ViewLookup.findChild(R.id.logo_app, view) as ImageView?
                                        if (logoApp != null) {
                                            // The root must be a ConstraintLayout, or this cast
                                            // throws.
                                            val root = view as ConstraintLayout
                                            _binding = TvHomeBinding(root, liveEventsCard, liveTvCard, logoApp, 10)
                                            return root
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the old view hierarchy be released; binding reads after this throw.
        _binding = null
    }

    private var timestamp: Long = 0
    /**
     * The id that onResume focuses; only R.id.liveTvCard is ever assigned here.
     */
    private var defaultFocusId = R.id.liveTvCard

    override fun onResume() {
        super.onResume()
        // Posting waits for the queued layout work, so focus lands after the view is laid out.
        // view?. skips the request if the view is gone by the time the task runs.
        binding.root.post {
            view?.findViewById<View>(defaultFocusId)?.requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A Glide exception is only logged, so the screen still opens without the logo. The logo
        // is decoded at 600 by 300 pixels.
        try {
            Glide.with(this)
                .load(R.drawable.logo_tv)
                .override(600, 300)
                .into(binding.logoApp)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Live TV Card Nav
        binding.liveTvCard.apply {
            // Because the card is focusable in touch mode, on a touch screen the first tap on an
            // unfocused card only focuses it, and the click fires on the next tap. With a remote,
            // select clicks the focused card.
            isFocusable = true
            isFocusableInTouchMode = true
            // The click listener gets the fragment, the card and the navigation action id for the
            // live TV screen.
            setOnClickListener(CardClickListener(this@TvHomeFragment, this, R.id.action_tvHomeFragment_to_tvLiveTvFragment))
            setOnFocusChangeListener(CardFocusListener(this@TvHomeFragment, 4))
        }

        // Live Events Card Nav
        binding.liveEventsCard.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            // Same setup as the live TV card, but with the action id for the live events screen.
            setOnClickListener(CardClickListener(this@TvHomeFragment, this, R.id.action_tvHomeFragment_to_tvLiveEventsFragment))
            setOnFocusChangeListener(CardFocusListener(this@TvHomeFragment, 4))
        }

    }
}
