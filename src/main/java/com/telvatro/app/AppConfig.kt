/*
 * Constant app settings: a debug flag, the version matched against versioned key entries, and the
 * Remote Config key names read through App's setting getters.
 */
package com.telvatro.app

object AppConfig {

    private val DEBUG = false

    val isDebug = DEBUG
    val version = "3.6"
    val admobAppIdKey = "admob_app_id"
    val admobBannerStatusKey = "admob_banner_status"
    val admobBannerKey = "admob_banner"
    val admobBlockStatusKey = "admob_block_status"
    val admobBlockKey = "admob_block"
    val blockEverySlideKey = "block_every_slide"
    val channelsFileKey = "channels_file"
    val useWebviewTubeKey = "use_webview_tube"
    val ytkkKey = "ytkk"
    val youtubeSearchUrlKey = "youtube_search_url"
    val cdnUrlKey = "cdn_url"
}
