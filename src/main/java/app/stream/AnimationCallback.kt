package app.stream

/** Told when a press animation reaches its smallest scale. */
fun interface AnimationCallback {
    fun onAnimationEnd()
}
