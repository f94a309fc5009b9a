package com.norrarix.watch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host run (not a test): launches the manifest's launcher activity as a user
 * would, follows the activities it starts, prints what is on screen and writes a PNG screenshot.
 * The device is in dark mode, as the app keeps itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "night")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            println("== starting ${type.name}")
            val controller = Robolectric.buildActivity(type, intent).create()
            // as on a device, an activity that finishes in onCreate is never started or resumed
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            activity = controller.get()
            settle()
            // the next of this app's activities; a system screen (a permission request) is not followed
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component != null }
            while (shadowOf(app).nextStartedActivity != null) Unit // the same route taken again on a restart
        }
        val shown = activity ?: return
        println("== on screen: ${shown.javaClass.name}" + if (shown.isFinishing) " (finishing)" else "")
        (shown as? FragmentActivity)?.supportFragmentManager?.let { printFragments(it, "  ") }
        printView(shown.window.decorView, "")
        val root = shown.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/screen.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $file")
    }

    /** Lets the work that the screen started on other threads come back to it. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun printFragments(manager: FragmentManager, indent: String) {
        for (fragment in manager.fragments) {
            println("${indent}fragment ${fragment.javaClass.name}" + if (fragment.isResumed) " (resumed)" else "")
            printFragments(fragment.childFragmentManager, "$indent  ")
        }
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.let { t -> " \"${t.text}\"" + (t.hint?.let { " hint=\"$it\"" } ?: "") } ?: ""
        val visibility = when (view.visibility) { View.VISIBLE -> ""; View.INVISIBLE -> " [invisible]"; else -> " [gone]" }
        println("$indent${view.javaClass.simpleName}$id$text$visibility")
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
