/*
 * Shows the no-connection screen. onCreateView inflates the layout and checks that four required
 * children exist. If they do, it wraps the root and retry button in a binding; otherwise it throws
 * with the missing id's resource name. onViewCreated attaches a click handler that posts a
 * RetryRunnable to a main-looper Handler. onDestroyView removes any pending posted task and drops
 * the binding, so neither outlives the view.
 */
package com.norrarix.watch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.stream.FragmentNoInternetBinding
import app.stream.RetryRunnable
import app.stream.ViewLookup
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton

class NoInternetFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; onViewCreated dereferences it with !!.
     */
    private var binding: FragmentNoInternetBinding? = null
    /**
     * The last posted retry, kept so onDestroyView can cancel it if it has not run yet.
     */
    private var retryTask: RetryRunnable? = null
    /**
     * Bound to the main looper, so the posted retry runs on the UI thread after the click handler
     * returns.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_no_internet, container, false)
        // Each required child is checked in turn; the last checked id is reported if one is missing
        var missingId = R.id.no_internet_animation
        // Because the checks are nested, missingId names the first child not found. For example,
        // if the message text is absent, the animation check passes and R.id.no_internet_message
        // is reported.
        if ((ViewLookup.findChildViewById(R.id.no_internet_animation, view) as LottieAnimationView?) != null) {
            missingId = R.id.no_internet_message
            if ((ViewLookup.findChildViewById(R.id.no_internet_message, view) as TextView?) != null) {
                missingId = R.id.no_internet_title
                if ((ViewLookup.findChildViewById(R.id.no_internet_title, view) as TextView?) != null) {
                    missingId = R.id.retry_button
                    val retryButton = ViewLookup.findChildViewById(R.id.retry_button, view) as MaterialButton?
                    if (retryButton != null) {
                        // Assumes the layout root is a ConstraintLayout; any other root type
                        // throws ClassCastException.
                        val root = view as ConstraintLayout
                        binding = FragmentNoInternetBinding(root, retryButton)
                        return root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the callback before clearing the reference stops a queued retry from running
        // after the view is gone.
        retryTask?.let {
            handler.removeCallbacks(it)
        }
        retryTask = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // زر إعادة المحاولة
        binding!!.retryButton.setOnClickListener {
            // إخفاء صفحة عدم الاتصال
            retryTask = RetryRunnable(this).also { handler.post(it) }
        }
    }

}
