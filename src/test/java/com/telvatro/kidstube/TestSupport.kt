/*
 * Shared helpers for the Robolectric tests. Settings reach the app through a temporary properties
 * file, and the other helpers alternate real sleeps with draining the main looper, so that
 * background fetches and delays can finish before a check.
 */
package com.telvatro.kidstube

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.telvatro.app.App
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Gives the app these fetched settings and runs its start again, which activates them. */
fun useSettings(vararg settings: Pair<String, Any>) {
    val file = File.createTempFile("remoteconfig", ".properties")
    file.deleteOnExit()
    // Each pair becomes one key=value line through toString, so the pair blockEverySlideKey to 5
    // gives a line ending in "=5".
    file.writeText(settings.joinToString("\n") { "${it.first}=${it.second}" })
    System.setProperty("remoteconfig.file", file.path)
    try {
        App.instance.onCreate()
    } finally {
        // The property is cleared so that a later start of the app does not pick up this file
        // again.
        System.clearProperty("remoteconfig.file")
    }
}

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(what: String, condition: () -> Boolean) {
    // The wait gives up with an error after ten seconds of wall time.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // The real sleep lets background threads progress, and idling then runs whatever they
        // posted to the main looper.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The intent of the activity the app started last, waiting for one to come. */
fun startedIntent(): Intent {
    var intent: Intent? = null
    // Polling is needed because the start may come from posted or background work.
    waitFor("an activity to start") {
        intent = shadowOf(App.instance).nextStartedActivity
        intent != null
    }
    return intent!!
}

/** Opens the activity that the app started, as Android would. */
@Suppress("UNCHECKED_CAST")
fun openStarted(): Activity {
    val intent = startedIntent()
    // The class is loaded from the intent's component, so the intent must name one explicitly.
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}
