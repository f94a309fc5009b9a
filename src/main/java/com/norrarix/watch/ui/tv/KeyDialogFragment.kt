/*
 * Shows a key entry dialog that checks the code the way the phone activation screen does, then
 * routes to TV home. activated either navigates inside TvMainActivity's graph or starts
 * TvMainActivity from another host. onDismiss tells the host that opened the dialog to leave its
 * loading state. That host is either a TvActivationActivity or the first TvActivationFragment with
 * a live view.
 */
package com.norrarix.watch.ui.tv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.norrarix.watch.R
import com.norrarix.watch.TvMainActivity
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The TV key dialog: checks the typed code against the backend's activation code. On success it
 * saves the code and brings TV home up; whenever it closes, its host's input is enabled again.
 */
class KeyDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_key_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val codeField = view.findViewById<EditText>(R.id.keyCode)
        val submit = view.findViewById<Button>(R.id.keySubmit)
        // Focus starts in the field so typing needs no prior navigation.
        codeField.requestFocus()
        submit.setOnClickListener {
            val code = codeField.text.toString().trim()
            if (code.isEmpty()) {
                toast(R.string.tv_key_empty)
                return@setOnClickListener
            }
            submit.isEnabled = false
            // Uses the dialog view's lifecycle, so closing the dialog cancels a pending fetch.
            viewLifecycleOwner.lifecycleScope.launch {
                // Same rule as the phone screen: null for a fetch that threw, and the empty string
                // for a missing record or code, which never matches.
                val activationCode = try {
                    SupabaseRepository.records("settings", TvActivationSettingsSerializer)
                        .firstOrNull()?.activationCode.orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                submit.isEnabled = true
                when {
                    activationCode == null -> toast(R.string.tv_key_failed)
                    activationCode.isNotEmpty() && code == activationCode -> activated(code)
                    else -> toast(R.string.tv_key_wrong)
                }
            }
        }
    }

    private fun activated(code: String) {
        requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("saved_code", code).apply()
        val activity = requireActivity()
        if (activity is TvMainActivity) {
            // The NavController is obtained before dismiss, so the lookup does not depend on the
            // dialog still being attached.
            val navController = findNavController()
            dismiss()
            // popUpTo tvActivationFragment inclusive removes the activation screen, so Back from
            // home does not lead back to it.
            navController.navigate(
                R.id.tvHomeFragment, null,
                NavOptions.Builder().setPopUpTo(R.id.tvActivationFragment, true).build()
            )
        } else {
            // Outside TvMainActivity, the host activity is replaced by a fresh TvMainActivity.
            dismiss()
            startActivity(Intent(activity, TvMainActivity::class.java))
            activity.finish()
        }
    }

    /**
     * Runs on every close, successful or cancelled, so the host's loading state is always cleared.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val host = activity
        if (host is TvActivationActivity) {
            host.setLoading(false)
        } else {
            // Fragments without a view are skipped, and only the first matching one is reset.
            parentFragmentManager.fragments.filterIsInstance<TvActivationFragment>()
                .firstOrNull { it.view != null }?.setLoading(false)
        }
    }

    private fun toast(message: Int) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
}
