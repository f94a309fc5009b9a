/*
 * A LinearLayoutManager, never reversed, that keeps D-pad focus inside the list at its edges. A
 * caller hook can swallow any direction, and moving down from the last item keeps focus in place.
 * If a focus search still finds nothing, the focused view is kept.
 */
package com.norrarix.watch.ui.tv

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LockEdgeLinearLayoutManager(
    context: Context,
    orientation: Int
) : LinearLayoutManager(context, orientation, false) {

    /**
     * Return true for a direction to keep focus on the current view; null or false lets the search
     * go on.
     */
    var focusInterceptor: ((direction: Int) -> Boolean)? = null

    override fun onFocusSearchFailed(
        focused: View,
        focusDirection: Int,
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ): View {
        return super.onFocusSearchFailed(focused, focusDirection, recycler, state)
            ?: focused // ⬅️ NUNCA devuelve null
    }

    override fun onInterceptFocusSearch(
        focused: View,
        direction: Int
    ): View? {

        // Interceptor externo
        if (focusInterceptor?.invoke(direction) == true) {
            return focused
        }

        if (itemCount == 0) return null

        // With 10 items, FOCUS_DOWN from position 9 returns focused, while from position 8 it
        // falls through to null and the normal search runs.
        val position = getPosition(focused)

        if (direction == View.FOCUS_DOWN && position == itemCount - 1) {
            return focused
        }

        return null
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        // Forces immediate = true, so bringing a focused child on screen jumps instead of
        // scrolling smoothly.
        return super.requestChildRectangleOnScreen(
            parent,
            child,
            rect,
            true,
            focusedChildVisible
        )
    }
}
