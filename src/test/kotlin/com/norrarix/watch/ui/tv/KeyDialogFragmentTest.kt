/*
 * Tests KeyDialogFragment as opened from the TV activation screens. openDialog presses
 * btnActivate, which must disable the button and add the dialog under the tag "KeyDialog". The
 * first part submits an empty code, a code that the settings lack, and a code against a backend
 * that answers 404, with the dialog staying open through all three. Cancelling or dismissing
 * re-enables the host's inputs, and in TvActivationActivity the progress bar shows only while the
 * dialog is open. Last, destroying a TvMainActivity before its delayed focus work runs must not
 * throw.
 */
package com.norrarix.watch.ui.tv

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.norrarix.watch.R
import com.norrarix.watch.TestBackend
import com.norrarix.watch.TvMainActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyDialogFragmentTest {
    // The backend's settings carry no activation code, as the stand-in's do.
    private val backend = mapOf("settings" to """[{"matches_api_url":"/api/collections/matches/records"}]""")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The manager is a lambda read after the click, because TvMainActivity holds the dialog in its
     * nav host fragment's child manager and TvActivationActivity in its own manager.
     */
    private fun openDialog(activity: FragmentActivity, manager: () -> FragmentManager): KeyDialogFragment {
        activity.findViewById<Button>(R.id.btnActivate).performClick()
        idle()
        assertFalse(activity.findViewById<Button>(R.id.btnActivate).isEnabled)
        return manager().findFragmentByTag("KeyDialog") as KeyDialogFragment
    }

    @Test
    fun refusesEmptyAndUnknownCodesAndReenablesHostInputOnClose() = TestBackend(backend).use {
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val dialog = openDialog(activity) {
            activity.supportFragmentManager.findFragmentById(R.id.tvNavHostFragment)!!.childFragmentManager
        }
        val code = dialog.requireView().findViewById<EditText>(R.id.keyCode)
        val submit = dialog.requireView().findViewById<Button>(R.id.keySubmit)

        submit.performClick()
        // An empty code is refused at once with no request, so no wait is needed.
        assertEquals(activity.getString(R.string.tv_key_empty), ShadowToast.getTextOfLatestToast())
        code.setText("12345")
        submit.performClick()
        // A wrong code is answered after a request on another thread, hence the wait; no code is
        // saved.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.tv_key_wrong) }
        assertNull(activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("saved_code", null))
        // A second TestBackend points the remote config defaults at a server with no records, so
        // the request gets 404 and must be reported as failed.
        TestBackend(emptyMap()).use {
            submit.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.tv_key_failed) }
        }
        // The dialog stays open after all three refusals.
        assertTrue(dialog.requireDialog().isShowing)

        // The cancel path must re-enable both the button and the code field.
        dialog.requireDialog().cancel()
        idle()
        assertTrue(activity.findViewById<Button>(R.id.btnActivate).isEnabled)
        assertTrue(activity.findViewById<EditText>(R.id.etCode).isEnabled)

        // The activity form of the screen shows its progress while the dialog is open.
        val other = Robolectric.buildActivity(TvActivationActivity::class.java).setup().get()
        val progress = other.findViewById<View>(R.id.progressBar)
        val otherDialog = openDialog(other) { other.supportFragmentManager }
        assertEquals(View.VISIBLE, progress.visibility)
        // The dismiss path must hide the progress bar and re-enable the button.
        otherDialog.dismiss()
        idle()
        assertEquals(View.GONE, progress.visibility)
        assertTrue(other.findViewById<Button>(R.id.btnActivate).isEnabled)

        // Leaving the screen before its focus moves to the button (600 ms) is no crash.
        Robolectric.buildActivity(TvMainActivity::class.java).setup().pause().stop().destroy()
        // Advancing the clock 600 ms lets the delayed focus work come due after destruction; the
        // test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }
}
