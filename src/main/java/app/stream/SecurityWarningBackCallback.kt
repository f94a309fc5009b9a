package app.stream

import androidx.activity.OnBackPressedCallback

/** Back on the security warning does nothing, so the normal UI stays out of reach. */
class SecurityWarningBackCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {

    override fun handleOnBackPressed() {}
}
