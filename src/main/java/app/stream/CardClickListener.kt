package app.stream

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/** A TV home card's click: navigates from the fragment with the card's action. */
class CardClickListener(
    private val fragment: Fragment,
    private val card: View,
    private val actionId: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.findNavController().navigate(actionId)
    }
}
