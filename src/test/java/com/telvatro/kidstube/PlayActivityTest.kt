/*
 * Tests the video screen for both players: the native one, which logs its calls under
 * "YouTubePlayer", and the web view, which is fed a base64 page. It covers player choice, closing,
 * stepping to the channel's next cached video, and play/pause with pause and resume. The helpers
 * build the screen from extras, read the player log and the web view's shadow, and wait for the
 * next-video field.
 */
package com.telvatro.kidstube

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.telvatro.app.App
import com.telvatro.app.AppConfig
import com.telvatro.app.searchBody
import com.telvatro.cache.StringDiskCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayActivityTest {

    /**
     * The title extra is "T" plus the video id, which matches what searchBody gives that video.
     */
    private fun play(video: String? = "v1", channel: String? = "UCa", position: Int = 0) =
            Robolectric.buildActivity(PlayActivity::class.java, Intent().putExtra("position", position)
                    .putExtra("channel", channel).putExtra("video", video).putExtra("title", "T$video")).setup()

    private fun player() = ShadowLog.getLogsForTag("YouTubePlayer").map { it.msg }

    private fun web(play: Activity) = shadowOf(play.findViewById<WebView>(R.id.webView))

    /** The page given to the web view, which must come whole, as '#' and '%' would cut a plain one. */
    private fun page(play: Activity) = web(play).lastLoadData.let { assertEquals("base64", it.encoding); String(Base64.decode(it.data, Base64.DEFAULT)) }

    private fun title(play: Activity) = play.findViewById<TextView>(R.id.videoTitle).text.toString()

    private fun waitForNext(play: Activity) =
            waitFor("the next video") { ReflectionHelpers.getField<Array<String>?>(play, "nextVideoItem") != null }

    @Test
    fun initialisedPlayerCuesTheVideoAndHidesTheWebView() {
        useSettings(AppConfig.ytkkKey to "key1|key2")
        val play = play().get()
        assertEquals("Tv1", title(play))
        // The native player only cues the video rather than playing it, and the web view is
        // hidden.
        assertEquals(listOf("cueVideo v1"), player())
        assertEquals(View.GONE, play.findViewById<View>(R.id.webView).visibility)
    }

    @Test
    fun webPlayerWhenSetOrWhenThePlayerFailsOrHasNoKey() {
        useSettings(AppConfig.useWebviewTubeKey to 1, AppConfig.ytkkKey to "key1")
        val web = play().get()
        assertEquals(View.GONE, web.findViewById<View>(R.id.youtubeView).visibility)
        // The web setting hides the native view and embeds the video with autoplay and the Arabic
        // interface language.
        assertTrue(page(web).contains("youtube.com/embed/v1?autoplay=1&hl=ar"))
        assertTrue(page(web).endsWith("</script></body></html>"))

        // A key setting of " " makes the native player fail, and "|" leaves no key at all; both
        // fall back to the web page, and across all three cases the native player logs nothing.
        useSettings(AppConfig.ytkkKey to " ")
        val failed = play().get()
        assertEquals(View.GONE, failed.findViewById<View>(R.id.youtubeView).visibility)
        assertTrue(page(failed).contains("youtube.com/embed/v1?"))

        useSettings(AppConfig.ytkkKey to "|")
        assertTrue(page(play().get()).contains("youtube.com/embed/v1?"))
        assertEquals(emptyList<String>(), player())
    }

    @Test
    fun closesWithoutVideoOrChannelAndByBack() {
        assertTrue(play(video = null).get().isFinishing)
        assertTrue(play(channel = null).get().isFinishing)
        for (id in listOf(R.id.back, R.id.backLayer)) {
            val play = play().get()
            play.findViewById<View>(id).performClick()
            assertTrue(play.isFinishing)
        }
    }

    @Test
    fun nextPlaysTheCachedChannelsNextVideoInEitherPlayer() {
        StringDiskCache(App.instance, 6).put("UCa", searchBody("v0", "v1", "v2"))
        useSettings(AppConfig.ytkkKey to "key1")
        // From v2 at position 2 of the cached three, next wraps to v0, and the next layer then
        // moves on to v1.
        val play = play("v2", position = 2).get()
        waitForNext(play)
        play.findViewById<View>(R.id.next).performClick()
        assertEquals("Tv0", title(play))
        play.findViewById<View>(R.id.nextLayer).performClick()
        assertEquals("Tv1", title(play))
        assertEquals(listOf("cueVideo v2", "cueVideo v0", "cueVideo v1"), player())

        useSettings(AppConfig.useWebviewTubeKey to 1)
        val web = play("v2", position = 2).get()
        waitForNext(web)
        web.findViewById<View>(R.id.next).performClick()
        assertTrue(page(web).contains("youtube.com/embed/v0?"))
    }

    @Test
    fun withoutCachedVideosTheNextLayerHidesAndNextCloses() {
        val play = play().get()
        // With nothing cached for the channel the next layer hides, and next then closes the
        // screen.
        waitFor("the next layer to hide") { play.findViewById<View>(R.id.nextLayer).visibility == View.GONE }
        play.findViewById<View>(R.id.next).performClick()
        assertTrue(play.isFinishing)
    }

    @Test
    fun playPauseKeyTogglesEitherPlayerAndLeavingKeepsItsPlace() {
        val key = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        useSettings(AppConfig.ytkkKey to "key1")
        val controller = play()
        controller.get().dispatchKeyEvent(key)
        // Five seconds of looper time pass while playing, so leaving records 5000 ms and coming
        // back seeks to it and plays again; the second key press pauses at 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.pause().resume()
        controller.get().dispatchKeyEvent(key)
        assertEquals(listOf("cueVideo v1", "play v1", "pause v1 at 5000", "seekToMillis 5000", "play v1", "pause v1 at 5000"), player())

        useSettings(AppConfig.useWebviewTubeKey to 1)
        val web = play()
        web.get().dispatchKeyEvent(key)
        // The web player is toggled by a javascript: URL, and resuming reloads the page once.
        assertEquals("javascript:toggleYT();", web(web.get()).lastLoadedUrl)
        web.pause().resume()
        assertEquals(1, web(web.get()).reloadInvocations)
    }
}
