/*
 * Fragment form of the activation screen. onCreateView requires the button, the code field and the
 * logo, throwing with the first missing id, and builds the binding. onViewCreated loads a drawable
 * into the binding's accessory view, sets the starting focus and opens KeyDialogFragment from the
 * button. The binding is valid from onCreateView until onDestroyView clears it.
 */
package com.norrarix.watch.ui.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.norrarix.watch.R
import app.stream.TvActivationBinding
import app.stream.ViewLookup

class TvActivationFragment : Fragment() {

    private var _binding: TvActivationBinding? = null
    private val binding get() = _binding!!

    /**
     * Only toggles enabled state; unlike the activity's setLoading, no view is shown or hidden.
     */
    fun setLoading(loading: Boolean) {
        binding.btnActivate.isEnabled = !loading
        binding.etCode.isEnabled = !loading
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tv_activation, container, false)
        // missingId names the first required view that came back null; e.g. a missing logo stops
        // the chain with missingId = R.id.logoApp.
        var missingId = R.id.btnActivate
        val btnActivate = ViewLookup.findChild(R.id.btnActivate, view) as Button?
        if (btnActivate != null) {
            missingId = R.id.etCode
            val etCode = ViewLookup.findChild(R.id.etCode, view) as EditText?
            if (etCode != null) {
                missingId = R.id.logoApp
                val logoApp = ViewLookup.findChild(R.id.logoApp, view) as ImageView?
                if (logoApp != null) {
                    // Vistas opcionales: se buscan pero no son obligatorias
                    val progressBar = ViewLookup.findChild(R.id.progressBar, view) as ProgressBar?
                    val progressContainer = ViewLookup.findChild(R.id.progressContainer, view) as FrameLayout?
                    val root = view as LinearLayout
                    _binding = TvActivationBinding(root, btnActivate, etCode, logoApp, 13)
                    return root
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Glide is tied to this fragment's lifecycle, so the request stops with it, and the image
        // is decoded at 240 by 240 pixels. accessoryView must be an ImageView, or the cast throws.
        Glide.with(this)
            .load(R.drawable.primee)
            .override(240, 240)
            .into(binding.accessoryView as ImageView)

        // Enfocar al inicio
        binding.etCode.requestFocus()
        // Focus lands on etCode first, and after 600 ms it moves to btnActivate, if the view
        // is still there.
        binding.etCode.postDelayed({
            _binding?.btnActivate?.requestFocus()
        }, 600)

        binding.btnActivate.setOnClickListener {
            val keyDialog = KeyDialogFragment()

            if (!keyDialog.isAdded) {
                // parentFragmentManager shows the dialog next to this fragment, not inside it.
                // Input stays disabled until setLoading(false) is called.
                keyDialog.show(parentFragmentManager, "KeyDialog")
                setLoading(true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the old view hierarchy be released; binding reads after this throw.
        _binding = null
    }
}
