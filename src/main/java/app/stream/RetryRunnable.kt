package app.stream

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.norrarix.watch.MainActivity

/** The no-internet retry: leaves the screen, restoring the bars in the phone UI. */
class RetryRunnable(private val fragment: Fragment) : Runnable {

    override fun run() {
        val main = fragment.activity as? MainActivity
        if (main != null) main.hideNoInternetScreen() else fragment.findNavController().popBackStack()
    }
}
