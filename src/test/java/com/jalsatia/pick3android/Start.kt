/*
 * Resolves the launcher intent for the app's own package and sets up whatever activity it names.
 * It then prints the visibility of the web, loading and error views, and the URL the shadowed
 * WebView last loaded.
 */
package com.jalsatia.pick3android

import android.app.Activity
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as a launcher would, and prints what its screen shows.
 * The README's start command runs it; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails with a NullPointerException if the manifest declares no launcher activity for the
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        for (id in listOf(R.id.webView, R.id.loadingView, R.id.errorView)) {
            // Only VISIBLE counts as shown, so INVISIBLE and GONE both print as hidden.
            val shown = activity.findViewById<View>(id).visibility == View.VISIBLE
            println("${app.resources.getResourceEntryName(id)}: ${if (shown) "visible" else "hidden"}")
        }
        // Prints null when the WebView was never asked to load a URL.
        println("WebView loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
    }
}
