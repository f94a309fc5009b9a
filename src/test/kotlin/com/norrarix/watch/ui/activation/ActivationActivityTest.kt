/*
 * Drives ActivationActivity's activate button through three refusals: an empty code, a code that
 * the backend's settings do not carry, and a request that fails. refused clicks the button, waits
 * for a toast and checks that nothing was accepted: the button is enabled again, the activity is
 * not finishing, no other activity was started and no code was saved.
 */
package com.norrarix.watch.ui.activation

import android.content.Context
import android.widget.Button
import android.widget.EditText
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    @Test
    fun refusesEmptyCodeCodeTheBackendDoesNotCarryAndAFailedRequest() {
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.activationCode)
        val button = activity.findViewById<Button>(R.id.activateButton)
        // The toast is reset first so that an earlier one cannot satisfy the wait; waitFor is
        // needed because the answer comes back from another thread.
        fun refused(message: Int) {
            ShadowToast.reset()
            button.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
            assertTrue(button.isEnabled)
            assertFalse(activity.isFinishing)
            assertNull(shadowOf(activity).nextStartedActivity)
            assertNull(activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("saved_code", null))
        }

        refused(R.string.activation_empty)
        field.setText("12345")
        // The settings record holds URLs but no activation_code, so "12345" is wrong. The empty
        // backend answers 404 for every collection, which must read as a failed request rather
        // than a wrong code.
        TestBackend(mapOf("settings" to """[{"matches_api_url":"/m","leagues_api_url":"/l"}]""")).use { refused(R.string.activation_wrong) }
        TestBackend(emptyMap()).use { refused(R.string.activation_failed) }
        // The typed code survives all refusals.
        assertEquals("12345", field.text.toString())
    }
}
