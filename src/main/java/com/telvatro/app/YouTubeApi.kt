/*
 * Fetches a channel's latest videos as JSON from a search endpoint taken from Remote Config and
 * turns them into playback choices. fetchChannelSearch tries each configured key in turn and
 * returns the first usable body. parseVideos turns that body into VideoItems, and pickNextVideo
 * uses it to choose the video after the current one. Every call reads App.instance, so
 * App.onCreate must have run first.
 */
package com.telvatro.app

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.telvatro.kidstube.VideoItem
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object YouTubeApi {

    /**
     * Template whose placeholders are filled per call: {searchUrl} and {channelId} once, {key}
     * once for each key tried.
     */
    private const val URL = "{searchUrl}" +
            "?part=snippet%2C+id" +
            "&channelId={channelId}" +
            "&maxResults=50" +
            "&order=date" +
            "&key={key}"

    /**
     * Runs a blocking OkHttp call, so Android refuses it on the main thread. Returns the first
     * body that is non-empty and free of error markers, or "" when every key fails or the channel
     * id is empty.
     */
    fun fetchChannelSearch(channelId: String) : String {
        val url = URL.replace("{searchUrl}", App.instance.getStringSetting(AppConfig.youtubeSearchUrlKey))
                .replace("{channelId}", channelId)

        // An empty setting still yields one blank entry, which the loop skips, so the result is
        // "".
        val apiKeys = getApiKeys()

        if (apiKeys.isNotEmpty()
                && channelId.isNotEmpty()) {
            // A new client is built on each call, with a 10 s connect and write timeout and a 30 s
            // read timeout.
            val httpClient = OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()

            var responseText = ""

            apiKeys.forEach {
                if (it.trim().isNotEmpty()) {
                    // A "zooorooo:<version>" entry switches to the CDN endpoint for the matching app version.
                    val newUrl =
                            if (it.startsWith("zooorooo:")) {
                                // For "zooorooo:3.6" the version is "3.6", which matches
                                // AppConfig.version and sends the request to
                                // cdn_url?channelId=<id>.
                                val version = it.split(":")[1]

                                if (version.trim() == AppConfig.version) {
                                    App.instance.getStringSetting(AppConfig.cdnUrlKey) + "?channelId=$channelId"
                                } else {
                                    // A non-matching version skips only this entry; the loop moves
                                    // on to the next key.
                                    return@forEach
                                }
                            } else {
                                // For key "abc" the query ends with "&key=abc".
                                url.replace("{key}",
                                        it)
                            }

                    val request = Request.Builder()
                            .header("User-Agent",
                                    "com.example.kidstube")
                            .header("Referer",
                                    "kidstube.media-host.example")
                            .url(newUrl)
                            .build()

                    try {
                        val response = FirebasePerfOkHttpClient.execute(
                                httpClient.newCall(request))

                        // A non-2xx status gives "".
                        responseText = response.takeIf { it.isSuccessful }?.body()
                                ?.string() ?: ""

                        responseText.trim()

                        // Error statuses, error bodies and quota-exceeded responses count as
                        // failures, so the next key is tried.
                        if (responseText == ""
                                || responseText.contains("\"errors\": [")
                                || responseText.contains("dailyLimitExceeded")) {
                            responseText = ""
                        } else {
                            return responseText
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // Reached only after every key failed. responseText is "" here, because each failure
            // resets it and an IOException leaves it unchanged.
            return responseText
        } else {
            return ""
        }
    }

    // The remote setting may hold several keys separated by "|".
    fun getApiKeys() : Array<String>
    {
        // For "a|b|" the split gives ["a", "b", ""], and dropping trailing empties leaves ["a",
        // "b"].
        val param = App.instance
                .getStringSetting(AppConfig.ytkkKey)

        return if (param.contains("|")) {
            try {
                val paramArray = param.split("|")

                paramArray.dropLastWhile { it.isEmpty() }.toList().toTypedArray()
            } catch (ex: Exception) {
                arrayOf()
            }
        } else {
            arrayOf(param)
        }
    }

    /**
     * Returns the items gathered before any JSONException. Malformed JSON, an empty string or a
     * missing "items" array give an empty list.
     */
    fun parseVideos(jsonData: String) : ArrayList<VideoItem> {
        val videos = arrayListOf<VideoItem>()

        try {
            val jsonResponse = JSONObject(jsonData)

            val videoItems = jsonResponse.getJSONArray("items")

            var videoId = ""
            var thumbnailUrl = ""
            var title = ""

            // With zero items the range 0..-1 is empty.
            for (i in 0..(videoItems.length() - 1)) {
                val item = videoItems.getJSONObject(i)

                // An item is dropped when it has "id" without "videoId", or thumbnails without a
                // "medium" entry.
                var good = true

                if (item.has("id")) {
                    if (item.getJSONObject("id").has("videoId")) {
                        videoId = item.getJSONObject("id").getString("videoId")
                    } else {
                        good = false
                    }
                }

                if (item.has("snippet")) {
                    if (item.getJSONObject("snippet")
                            .has("title")) {
                        title = item.getJSONObject("snippet")
                                .getString("title")
                    }

                    if (item.getJSONObject("snippet")
                                    .has("thumbnails")) {
                        if (item.getJSONObject("snippet")
                                .getJSONObject("thumbnails")
                                .has("medium")) {
                            thumbnailUrl = item
                                    .getJSONObject("snippet")
                                    .getJSONObject("thumbnails")
                                    .getJSONObject("medium")
                                    .getString("url")
                        } else {
                            good = false
                        }
                    }
                }

                if (good) {
                    videos.add(videos.size, VideoItem(thumbnailUrl, title, videoId))
                }
            }
        } catch (ex: JSONException) {
            ex.stackTrace
        }

        return videos
    }

    /**
     * Returns [index as text, title, id] for the next video, or null when result is null or parses
     * to no items.
     */
    fun pickNextVideo(currentVideoNo: Int, result: String?) : Array<String>? {
        result?.let {
            val items = parseVideos(result)

            if (items.isNotEmpty()) {
                val choosenVideo : VideoItem
                val choosenVideoNo : Int

                // With 10 items, current 4 picks index 5, while current 9 wraps to index 0.
                if (items.size > currentVideoNo + 1) {
                    choosenVideo = items[currentVideoNo + 1]

                    choosenVideoNo = currentVideoNo + 1
                } else {
                    choosenVideo = items[0]

                    choosenVideoNo = 0
                }

                return arrayOf(choosenVideoNo.toString(), choosenVideo.title,
                        choosenVideo.id)
            }
        }

        return null
    }

}
