/*
 * Drives the real launch path through each screen in turn. Each step opens, through openStarted,
 * the activity the previous screen started, waits for its loading view to hide, and prints what it
 * lists rather than asserting.
 */
package com.telvatro.kidstube

import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.telvatro.app.App
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does, with Robolectric as the host: the application from the manifest,
 * then the launcher activity; after the splash, prints what the home screen shows, then opens the
 * first channel and its first video. Not part of the test run: see the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The launcher activity is found through the package manager, as a home screen would find
        // it, rather than being named here.
        val launch = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup()

        // This opens home only after the splash has started it, following its delay.
        val home = openStarted()
        waitFor("the channel list") { home.findViewById<View>(R.id.loading).visibility == View.GONE }
        val channels = home.findViewById<GridView>(R.id.gridView)
        println("Home: ${channels.count} channels")
        for (i in 0 until channels.count) {
            println("  " + (channels.adapter.getItem(i) as Channel).name)
        }
        // Each step returns early when its list is empty, since there is nothing to tap.
        if (channels.count == 0) return

        channels.performItemClick(null, 0, 0)
        val channel = openStarted()
        waitFor("the videos") { channel.findViewById<View>(R.id.loading).visibility == View.GONE }
        val videos = channel.findViewById<GridView>(R.id.gridViewChannel)
        println("Channel: " + channel.findViewById<TextView>(R.id.channelTitle).text + ", ${videos.count} videos")
        for (i in 0 until videos.count) {
            println("  " + (videos.adapter.getItem(i) as VideoItem).title)
        }
        if (videos.count == 0) return

        videos.performItemClick(null, 0, 0)
        val play = openStarted()
        // The player in use is judged by whether the web view is visible.
        val player = if (play.findViewById<View>(R.id.webView).visibility == View.VISIBLE) "web player" else "native player"
        println("Playing: " + play.findViewById<TextView>(R.id.videoTitle).text + " in the " + player)
    }
}
