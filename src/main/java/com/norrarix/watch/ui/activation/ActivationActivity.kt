/*
 * Checks a typed code against the first settings record fetched through SupabaseRepository. The
 * click handler rejects blank input locally and disables the button while the fetch runs. It then
 * picks one of three outcomes: failed fetch, match, or mismatch.
 */
package com.norrarix.watch.ui.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norrarix.watch.MainActivity
import com.norrarix.watch.R
import com.norrarix.watch.data.repository.SupabaseRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Phone activation: the code is accepted only when it equals the non-empty activation code of the
 * backend's settings record; then it is saved and MainActivity starts afresh. Anything else shows
 * a message and leaves the screen as it was.
 */
class ActivationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        val codeField = findViewById<EditText>(R.id.activationCode)
        val activateButton = findViewById<Button>(R.id.activateButton)
        activateButton.setOnClickListener {
            // Trimmed, so spaces around a correct code do not make it fail.
            val code = codeField.text.toString().trim()
            if (code.isEmpty()) {
                toast(R.string.activation_empty)
                return@setOnClickListener
            }
            // Disabled during the fetch so repeated taps cannot start parallel checks.
            activateButton.isEnabled = false
            lifecycleScope.launch {
                // null marks a fetch that threw. A missing record or code becomes the empty
                // string, which never matches because of the isNotEmpty check below.
                val activationCode = try {
                    SupabaseRepository.records("settings", ActivationSettingsSerializer).firstOrNull()?.activationCode.orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                activateButton.isEnabled = true
                when {
                    activationCode == null -> toast(R.string.activation_failed)
                    activationCode.isNotEmpty() && code == activationCode -> activated(code)
                    else -> toast(R.string.activation_wrong)
                }
            }
        }
    }

    private fun activated(code: String) {
        getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("saved_code", code).apply()
        // CLEAR_TASK with NEW_TASK empties the task, so Back from MainActivity cannot return to
        // activation; finish also ends this instance.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
