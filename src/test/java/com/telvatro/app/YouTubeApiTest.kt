/*
 * Tests the YouTube search helpers against a MockWebServer. It covers how the bar-separated key
 * setting is split, how a fetch walks those keys or takes the versioned CDN path, and how a search
 * response becomes videos and a next-video choice.
 */
package com.telvatro.app

import com.telvatro.kidstube.useSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds one search item whose title is "T" plus the id and whose medium thumbnail is "u" plus the
 * id; searchBody wraps such items in an items array, which is empty when no ids are given.
 */
fun video(id: String) = """{"id":{"videoId":"$id"},"snippet":{"title":"T$id","thumbnails":{"medium":{"url":"u$id"}}}}"""

fun searchBody(vararg ids: String) = """{"items":[${ids.joinToString(",") { video(it) }}]}"""

@RunWith(RobolectricTestRunner::class)
class YouTubeApiTest {

    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun apiKeysSplitOnBarsDroppingOnlyTrailingBlanks() {
        useSettings(AppConfig.ytkkKey to "a||b|")
        // As with String.split, empty keys between bars are kept and trailing ones are dropped:
        // "a||b|" gives a, an empty key, then b.
        assertArrayEquals(arrayOf("a", "", "b"), YouTubeApi.getApiKeys())
        useSettings(AppConfig.ytkkKey to "solo")
        assertArrayEquals(arrayOf("solo"), YouTubeApi.getApiKeys())
    }

    @Test
    fun fetchPassesOverFailedKeysAndGivesEmptyWhenAllFail() {
        // Each of the four keys meets a different failure in turn: an empty body, an error object,
        // a quota reason and an HTTP 500 page.
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setBody("""{"error": {"errors": [ ], "code": 400}}"""))
        server.enqueue(MockResponse().setBody("""{"reason": "dailyLimitExceeded"}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>Server Error</html>"))
        useSettings(AppConfig.ytkkKey to "k1|k2|k3|k4", AppConfig.youtubeSearchUrlKey to server.url("/search"))

        assertEquals("", YouTubeApi.fetchChannelSearch("UCa"))
        assertEquals(listOf("k1", "k2", "k3", "k4"), (1..4).map { server.takeRequest().requestUrl!!.queryParameter("key") })

        // An empty channel id gives an empty result without any request, so the count stays at the
        // four above.
        assertEquals("", YouTubeApi.fetchChannelSearch(""))
        assertEquals(4, server.requestCount)
    }

    @Test
    fun zooorooEntryUsesTheCdnOnlyForThisVersion() {
        server.enqueue(MockResponse().setBody(searchBody("c1")))
        // Only the zooorooo entry that names this version counts, giving one request to the CDN
        // URL with the channel id as query.
        useSettings(AppConfig.ytkkKey to "zooorooo:1.0|zooorooo:${AppConfig.version}",
                AppConfig.cdnUrlKey to server.url("/cdn/"))

        assertEquals(searchBody("c1"), YouTubeApi.fetchChannelSearch("UCa"))
        assertEquals(1, server.requestCount)
        assertEquals("/cdn/?channelId=UCa", server.takeRequest().path)
    }

    @Test
    fun parseVideosDropsItemsWithoutVideoIdOrMediumThumbAndKeepsWhatCameBeforeBadJson() {
        val noVideoId = """{"id":{"channelId":"c"},"snippet":{"title":"x","thumbnails":{"medium":{"url":"u"}}}}"""
        val noMedium = """{"id":{"videoId":"n"},"snippet":{"title":"x","thumbnails":{"default":{"url":"u"}}}}"""
        val json = """{"items":[${video("v1")},$noVideoId,$noMedium,${video("v2")},"bad",${video("v3")}]}"""

        // Items without a videoId or a medium thumbnail are skipped, and parsing stops at the
        // non-object "bad", so v3 after it is lost.
        assertEquals(listOf("v1", "v2"), YouTubeApi.parseVideos(json).map { it.id })
        assertEquals(emptyList<Any>(), YouTubeApi.parseVideos("""{"kind":"none"}"""))
    }

    @Test
    fun pickNextVideoWrapsAfterTheLastAndIsNullWithoutVideos() {
        val json = searchBody("v0", "v1", "v2")
        // The result is the next index as text, then the title, then the id; from index 2, the
        // last of three, it wraps to 0.
        assertArrayEquals(arrayOf("2", "Tv2", "v2"), YouTubeApi.pickNextVideo(1, json))
        assertArrayEquals(arrayOf("0", "Tv0", "v0"), YouTubeApi.pickNextVideo(2, json))
        assertNull(YouTubeApi.pickNextVideo(0, null))
        assertNull(YouTubeApi.pickNextVideo(0, searchBody()))
    }
}
