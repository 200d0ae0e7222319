/*
 * Tests the channel screen end to end with a MockWebServer standing in for search. It covers
 * reaching the screen from home, key fallback, the versioned CDN path with its cache, closing, the
 * offline retry dialog, and opening a video with ad rules. The helpers build the screen from
 * intent extras, wait for the loading view to go, and read video titles from the grid adapter.
 */
package com.telvatro.kidstube

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.telvatro.app.App
import com.telvatro.app.AppConfig
import com.telvatro.app.searchBody
import com.telvatro.cache.StringDiskCache
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChannelActivityTest {

    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * The screen takes the channel id and title from extras; a null id exercises the
     * close-on-start path.
     */
    private fun channel(id: String? = "UCa") = Robolectric.buildActivity(ChannelActivity::class.java,
            Intent().putExtra("channel", id).putExtra("title", "Songs")).setup()

    private fun loaded(channel: Activity): Activity {
        waitFor("the videos") { channel.findViewById<View>(R.id.loading).visibility == View.GONE }
        return channel
    }

    private fun titles(channel: Activity) = channel.findViewById<GridView>(R.id.gridViewChannel)
            .let { grid -> (0 until grid.count).map { (grid.adapter.getItem(it) as VideoItem).title } }

    @Test
    fun homeTapShowsTheTitleAndVideosFromTheFirstKeyThatAnswers() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                    if (request.requestUrl!!.queryParameter("key") == "good") MockResponse().setBody(searchBody("v1", "v2"))
                    else MockResponse().setResponseCode(400).setBody("""{"error": {"errors": [ ], "code": 400}}""")
        }
        // The blank middle key makes no request: the first two requests recorded carry "bad" and
        // then "good".
        useSettings(AppConfig.ytkkKey to "bad| |good", AppConfig.youtubeSearchUrlKey to server.url("/search"))
        // A cached list lets home show the single channel "Songs", with id "id-Songs", without a
        // list fetch.
        StringDiskCache(App.instance, 2).put("channelsList", channelList("Songs"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the channel list") { home.findViewById<GridView>(R.id.gridView).count == 1 }
        home.findViewById<GridView>(R.id.gridView).performItemClick(null, 0, 0)

        val channel = loaded(openStarted())
        assertEquals("Songs", channel.findViewById<TextView>(R.id.channelTitle).text.toString())
        assertEquals(listOf("Tv1", "Tv2"), titles(channel))
        val requests = (1..2).map { server.takeRequest().requestUrl!! }
        assertEquals(listOf("bad", "good"), requests.map { it.queryParameter("key") })
        assertEquals("id-Songs", requests[1].queryParameter("channelId"))
        // The plain-key path leaves nothing in the cache under the channel id.
        assertNull(StringDiskCache(App.instance, 6)["id-Songs"])
    }

    @Test
    fun responseIsCachedOnlyForThisVersionsEntryAndReadBeforeFetching() {
        server.enqueue(MockResponse().setBody(searchBody("c1")))
        // The versioned entry fetches from the CDN and stores the body under the channel id; the
        // second screen reads that cache, so only one request is made.
        useSettings(AppConfig.ytkkKey to "zooorooo:${AppConfig.version}", AppConfig.cdnUrlKey to server.url("/cdn/"))
        loaded(channel().get())
        assertEquals(searchBody("c1"), StringDiskCache(App.instance, 6)["UCa"])

        assertEquals(listOf("Tc1"), titles(loaded(channel().get())))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun closesWithoutChannelIdOrByBackAndShowsTheBackLayer600msAfterEachResume() {
        assertTrue(channel(null).get().isFinishing)

        val controller = channel()
        val backLayer = controller.get().findViewById<View>(R.id.backLayer)
        // After each resume the back layer stays invisible for 600 ms of looper time, then shows
        // and closes the screen when tapped.
        controller.pause().resume()
        assertEquals(View.INVISIBLE, backLayer.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, backLayer.visibility)
        backLayer.performClick()
        assertTrue(controller.get().isFinishing)

        val other = channel().get()
        other.findViewById<View>(R.id.back).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun offlineEmptyFetchShowsTheNoNetworkDialogWhichRetries() {
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setBody(searchBody("v1")))
        useSettings(AppConfig.ytkkKey to "good", AppConfig.youtubeSearchUrlKey to server.url("/search"))
        // Connectivity stays cleared throughout, so the retry button fetches again even while
        // offline and gets the second queued response.
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val channel = channel().get()
        waitFor("the no-network dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the videos") { titles(channel) == listOf("Tv1") }
    }

    @Test
    fun videoTapOpensPlayWithTheInterstitialAndBannerRules() {
        server.enqueue(MockResponse().setBody(searchBody("v1", "v2")))
        // An every-slide count of 0 with ads switched on shows an interstitial on the first tap,
        // and the banner status makes the banner visible.
        useSettings(AppConfig.ytkkKey to "good", AppConfig.youtubeSearchUrlKey to server.url("/search"),
                AppConfig.blockEverySlideKey to 0, AppConfig.admobBlockStatusKey to 1, AppConfig.admobBannerStatusKey to 1)
        val channel = loaded(channel().get())
        assertEquals(View.VISIBLE, channel.findViewById<View>(R.id.adView).visibility)

        channel.findViewById<GridView>(R.id.gridViewChannel).performItemClick(null, 1, 1)
        assertEquals(1, interstitialsShown())
        val intent = startedIntent()
        assertEquals(PlayActivity::class.java.name, intent.component!!.className)
        // The play intent carries the tapped position, the channel id, the video id and the video
        // title.
        assertEquals(1, intent.getIntExtra("position", -1))
        assertEquals("UCa", intent.getStringExtra("channel"))
        assertEquals("v2", intent.getStringExtra("video"))
        assertEquals("Tv2", intent.getStringExtra("title"))
    }
}
