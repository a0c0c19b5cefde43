package com.braritor.bicyclegame

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: starts the API stand-in, then the app as Android starts it, inside
 * Robolectric, from the launcher activity that the manifest names, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startApiServer()
        val app = RuntimeEnvironment.getApplication()
        // The run fails here if the manifest names no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        println("Showing ${activity.javaClass.simpleName}:")
        fun show(view: View) {
            // Only views with an id are printed, because getResourceEntryName needs a resource id.
            // Buttons are TextViews, so they are listed too.
            if (view is TextView && view.id != View.NO_ID) {
                println("  ${app.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName}): \"${view.text}\"")
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) show(view.getChildAt(i))
            }
        }
        // android.R.id.content holds the layout given to setContentView.
        show(activity.findViewById(android.R.id.content))
    }
}
