package app.stream

import android.view.View

/** Finds a view by id in a layout root; both names serve the hand-written bindings. */
object ViewLookup {
    fun findChildViewById(id: Int, root: View): View? = root.findViewById(id)

    fun findChild(id: Int, root: View): View? = findChildViewById(id, root)
}
