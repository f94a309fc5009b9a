/*
 * Landscape activation screen. onCreate inflates the layout and checks five required views,
 * throwing with the first missing id. It then builds a TvActivationBinding and shows it with the
 * action bar hidden. Focus starts on the code field and then moves to the activate button.
 * Pressing the button opens KeyDialogFragment and puts the screen into its loading state.
 */
package com.norrarix.watch.ui.tv

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.norrarix.watch.R
import app.stream.TvActivationBinding
import app.stream.ViewLookup

class TvActivationActivity : AppCompatActivity() {

    private lateinit var binding: TvActivationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content is shown, so the screen starts in landscape and follows the
        // sensor between the two landscape sides.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Inflar el binding
        val view = layoutInflater.inflate(R.layout.activity_tv_activation, null, false)
        // missingId tracks the id being checked, so if etCode is absent, the exception names
        // etCode even though btnActivate was found.
        var missingId = R.id.btnActivate
        val btnActivate = ViewLookup.findChild(R.id.btnActivate, view) as Button?
        if (btnActivate != null) {
            missingId = R.id.etCode
            val etCode = ViewLookup.findChild(R.id.etCode, view) as EditText?
            if (etCode != null) {
                missingId = R.id.logoApp
                if ((ViewLookup.findChild(R.id.logoApp, view) as ImageView?) != null) {
                    missingId = R.id.progressBar
                    val progressBar = ViewLookup.findChild(R.id.progressBar, view) as ProgressBar?
                    if (progressBar != null) {
                        missingId = R.id.progressContainer
                        if ((ViewLookup.findChild(R.id.progressContainer, view) as FrameLayout?) != null) {
                            val root = view as LinearLayout
                            binding = TvActivationBinding(root, btnActivate, etCode, progressBar, 2)
                            setContentView(root)
                            supportActionBar?.hide()

                            // Enfocar al inicio
                            binding.etCode.requestFocus()
                            // The field takes focus at once, and 600 ms later focus moves to the
                            // button, so the button ends up focused.
                            binding.etCode.postDelayed({
                                binding.btnActivate.requestFocus()
                            }, 600)

                            // Shows the dialog under the tag "KeyDialog" and disables input until
                            // setLoading(false) is called.
                            binding.btnActivate.setOnClickListener {
                                val keyDialog = KeyDialogFragment()

                                if (!keyDialog.isAdded) {
                                    keyDialog.show(supportFragmentManager, "KeyDialog")
                                    setLoading(true)
                                }
                            }
                            return
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * true shows accessoryView and disables the button and the field; false hides accessoryView
     * with GONE, so it takes no space, and enables both again.
     */
    fun setLoading(loading: Boolean) {
        binding.accessoryView.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnActivate.isEnabled = !loading
        binding.etCode.isEnabled = !loading
    }
}
