/*
 * Plays one video full screen, using either the native YouTube player or an embedded iframe page
 * in a WebView, and lets the user step to the next video of the same channel. onCreate reads the
 * video id, title, channel and list position from the intent, then picks the player: a setting can
 * force the web page, otherwise the native player starts with the first available API key. Any
 * failure or missing key falls back to loadWebPlayer. A background thread reads the channel's
 * cached JSON and parseNextVideo derives the next item from it, which playNextVideo later
 * consumes. Pause and resume save and restore the native player's position, and the media
 * play/pause key toggles whichever player is active.
 */
package com.telvatro.kidstube

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.perf.metrics.AppStartTrace
import com.telvatro.app.App
import com.telvatro.app.AppConfig
import com.telvatro.app.YouTubeApi
import com.telvatro.cache.StringDiskCache

class PlayActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {
    /**
     * Set in onPause so that the next onResume reloads the web page once.
     */
    private var wasPaused = false

    private var titleView: TextView? = null
    private var nextLayer: RelativeLayout? = null
    private var nextButton: ImageView? = null

    /**
     * Index of the current video in the channel list; pickNextVideo uses it to find the following
     * entry.
     */
    private var position: Int = 0
    /**
     * As read by playNextVideo, index 0 holds the next position as text, 1 the title and 2 the
     * video id; null means there is no next video.
     */
    private var nextVideoItem: Array<String>? = null

    /**
     * Written by the background thread in onCreate and read on the UI thread by parseNextVideo.
     */
    private var jsonData: String? = null
    private var loadingView: LinearLayout? = null
    private var channel: String? = null

    /**
     * Set in onDestroy so that player callbacks and onPause arriving afterwards leave the released
     * player and WebView alone.
     */
    private var destroyed = false
    private var webView: WebView? = null

    private var youtubeView: YouTubePlayerView? = null
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Native player position in milliseconds, captured in onPause and sought to in onResume.
     */
    private var playbackTime = 0

    private var restorePlayback = false
    private val TAG = "playActivityTAG"
    private var videoId: String? = ""
    /**
     * Starts true and becomes false only after a fresh native initialization, so it decides
     * whether next-video and the media key drive the WebView or the native player.
     */
    private var useWebPlayer = true

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime(PlayActivity::class.java.name)
        super.onCreate(savedInstanceState)

        try {
            // KitKat and later get sticky immersive mode, so the navigation bar stays hidden after
            // a swipe; older versions only hide the navigation bar.
            window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } catch (e: IllegalStateException) {
            //Exception
        }

        setContentView(R.layout.activity_play)

        val adLayout = findViewById<RelativeLayout>(R.id.adView)
        webView = findViewById<WebView>(R.id.webView)
        youtubeView = findViewById<YouTubePlayerView>(R.id.youtubeView)

        loadingView = findViewById<LinearLayout>(R.id.loading)

        val back = findViewById<ImageView>(R.id.back)
        nextButton = findViewById<ImageView>(R.id.next)
        val backLayer = findViewById<RelativeLayout>(R.id.backLayer)
        nextLayer = findViewById<RelativeLayout>(R.id.nextLayer)
        titleView = findViewById<TextView>(R.id.videoTitle)

        position = intent.getIntExtra("position", 0)
        videoId = intent.getStringExtra("video")
        val title = intent.getStringExtra("title")
        channel = intent.getStringExtra("channel")

        // Without a video id or a channel there is nothing to play and no cache key, so the
        // activity closes before any player or thread is set up.
        if (videoId == null || videoId == "" || channel == null) {
            finish()
            return
        }

        titleView?.setText(title)

        back?.setOnClickListener {
            finish()
            webView?.stopLoading()
        }

        backLayer?.setOnClickListener {
            finish()
            webView?.stopLoading()
        }

        nextButton?.setOnClickListener { playNextVideo() }

        nextLayer?.setOnClickListener { playNextVideo() }

        // A setting value above zero forces the web page; otherwise the native player is tried
        // with the first key, and with no keys the web page is used directly.
        if (App.instance.getLongSetting( AppConfig.useWebviewTubeKey) > 0) {
            youtubeView?.visibility = View.GONE
            loadWebPlayer(false)
        } else {
            val keysAvailable = YouTubeApi.getApiKeys()
            if (keysAvailable.isNotEmpty()) {
                youtubeView?.initialize(keysAvailable[0], this)
            } else {
                loadWebPlayer(false)
            }
        }

        if (App.instance.getLongSetting( AppConfig.admobBannerStatusKey) > 0) {
            val mAdView = AdView(this)
            mAdView.setAdSize(AdSize.SMART_BANNER)
            mAdView.adUnitId = App.instance.getStringSetting( AppConfig.admobBannerKey)
            // Marks the ad request as child-directed.
            val adRequest = AdRequest.Builder().tagForChildDirectedTreatment(true).build()
            mAdView.loadAd(adRequest)
            adLayout?.visibility = View.VISIBLE
            adLayout?.addView(mAdView)
        } else {
            adLayout?.visibility = View.GONE
        }

        val diskCache = StringDiskCache(applicationContext, 6)
        // The disk read runs off the main thread, and parseNextVideo is posted back because it
        // changes view visibility. Until it runs, nextVideoItem is null and tapping next simply
        // closes the activity.
        val thread = Thread(Runnable {
            jsonData = diskCache[channel!!]
            runOnUiThread { parseNextVideo() }
        })
        thread.start()
    }

    /**
     * For example, an item of ["5", "Song", "abc"] sets position 5, shows "Song" and plays "abc"
     * in the current player. parseNextVideo then runs again with position 5 to prepare the item
     * after it.
     */
    private fun playNextVideo() {
        if (nextVideoItem == null) {
            finish()
        } else {
            if (nextVideoItem!!.size > 1) {
                position= Integer.valueOf(nextVideoItem!![0])
                titleView?.text = nextVideoItem!![1]
                videoId = nextVideoItem!![2]

                if (useWebPlayer) {
                    loadWebPlayer(true)
                } else {
                    cueCurrentVideo()
                }

                parseNextVideo()
            } else {
                finish()
            }
        }
    }

    private fun parseNextVideo() {
        // Missing or blank cached data hides the next control, because no following video can be
        // chosen.
        if (jsonData != null && !jsonData!!.trim().isEmpty()) {
            android.util.Log.d("jsonData", jsonData + "")
            nextVideoItem = YouTubeApi.pickNextVideo(position, jsonData)
            if (nextVideoItem == null) {
                nextLayer?.visibility = View.GONE
            }
        } else {
            nextLayer?.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()

        webView?.onPause()
        wasPaused = true
        webView?.stopLoading()

        // Position is saved only if the video is playing, and restorePlayback records that it
        // should resume. A video the user had paused stays paused after returning.
        if (youTubePlayer != null && !destroyed) {
            try {
                if (youTubePlayer!!.isPlaying()) {
                    playbackTime = youTubePlayer?.getCurrentTimeMillis() ?: 0
                    restorePlayback = true
                    youTubePlayer?.pause()
                }
            } catch (e: IllegalStateException) {
                //Exception
            } catch (e: RuntimeException) {
                //Exception
            }
        }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(PlayActivity::class.java.name)
        super.onResume()

        webView?.onResume()

        // Reloading rebuilds the embedded page after a pause, because onPause stopped any loading.
        if (wasPaused) {
            webView?.reload()
            wasPaused = false
        }

        // restorePlayback is cleared on every resume with a saved position, so a position is
        // restored at most once per pause.
        if (youTubePlayer != null && playbackTime > 0) {
            if (restorePlayback) {
                try {
                    android.util.Log.e(TAG, videoId + ":" + playbackTime)
                    youTubePlayer?.seekToMillis(playbackTime)
                    youTubePlayer?.play()
                } catch (e: IllegalStateException) {
                    //Exception
                } catch (e: RuntimeException) {
                    //Exception
                }
            }
            restorePlayback = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            // The WebView state is saved only while the activity is still alive and not finishing.
            if (!destroyed && !isFinishing) {
                webView?.saveState(outState)
            }
        } catch (ignore: Exception) {
        }

        // An empty bundle gets a single boolean entry, so the superclass always receives a
        // non-empty state.
        if (outState != null && outState.isEmpty) {
            outState.putBoolean("bug:fix", true)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()

        destroyed = true
        try {
            webView?.stopLoading()
            webView?.destroy()
        } catch (e: NullPointerException) {
            //Exception
        }

        // Clearing the reference turns later safe calls on webView, such as those in onPause or
        // dispatchKeyEvent, into no-ops.
        webView = null

        if (youTubePlayer != null) {
            youTubePlayer?.release()
            youTubePlayer = null
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebPlayer(refresh: Boolean) {
        // When switching videos, the old page is stopped and replaced with a blank one before the
        // new page loads.
        if (refresh) {
            webView?.stopLoading()
            webView?.loadUrl("about:blank")
        }

        // Below API 17, autoplay is "0", and onPlayerReady does not call playVideo, so the user
        // must start playback. From API 17 on, both the URL parameter and onPlayerReady start the
        // video.
        val autoPlay = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) "0" else "1"

        // The video id is placed both in the iframe URL and in the YT.Player options. toggleYT
        // flips currentPaused and is what dispatchKeyEvent calls for the media key.
        val html = "<html><body style='background-color:#9a1611;margin:0;padding:0;'>" +
                "<iframe id=\"existing-iframe\" width=\"100%\" height=\"100%\" style='margin:0;padding:0;' src=\"https://www.youtube.com/embed/" + videoId +
                "?autoplay=" + autoPlay + "&hl=ar&enablejsapi=1&loop=1&rel=0&showinfo=0" +
                "\" frameborder=\"0\" allowfullscreen></iframe>" +
                "<script type=\"text/javascript\">\n" +
                "  var tag = document.createElement('script');\n" +
                "  tag.id = 'iframe-demo';\n" +
                "  tag.src = 'https://www.youtube.com/iframe_api';\n" +
                "  var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                "  firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
                "\n" +
                "  var player;\n" +
                "  var currentPaused = false;\n" +
                "  function onYouTubeIframeAPIReady() {\n" +
                "    player = new YT.Player('existing-iframe', {\n" +
                "       playerVars: { enablejsapi:1, autoplay: " + autoPlay + ", showinfo: 0, loop: 1, rel: 0}, \n" +
                "        videoId: '" + videoId + "',\n" +
                "        events: {\n" +
                "          'onReady': onPlayerReady\n" +
                "        }\n" +
                "    });\n" +
                "  }\n" +
                "  function onPlayerReady(event) {\n" +
                (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) "" else "event.target.playVideo(); currentPaused = false;") +
                "  }\n" +
                "  function playVid17(){ player.playVideo(); }\n" +
                "  function toggleYT() { \n" +
                "   if(!currentPaused){\n" +
                "   player.pauseVideo(); currentPaused = true; \n" +
                "   }else{" +
                "   player.playVideo(); currentPaused = false; }\n" +
                "  }\n" +
                "</script></body></html>"

        // After onDestroy has cleared the reference, the view is looked up again from the layout.
        if (webView == null) {
            webView = findViewById<WebView>(R.id.webView)
        }

        if (webView != null) {
            // Only the first load switches the visible player and installs the clients and
            // settings; a refresh reuses them and just loads new content.
            if (!refresh) {
                if (webView?.visibility == View.GONE) {
                    webView?.visibility = View.VISIBLE
                }
                youtubeView?.visibility = View.GONE
            }

            if (!refresh) {
                webView?.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // The loading overlay stays up until the page has finished loading.
                        loadingView?.visibility = View.GONE
                    }
                }

                webView?.webChromeClient = WebChromeClient()

                val webSettings = webView?.settings
                webSettings?.javaScriptEnabled = true

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // This lets the iframe start playback without a tap.
                    webSettings?.mediaPlaybackRequiresUserGesture = false
                }

                webSettings?.setSupportMultipleWindows(false)
                webSettings?.loadWithOverviewMode = true
            }

            try {
                // Base64 keeps the '#' and '%' in the page from being read as URL syntax.
                webView?.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html", "base64")
            } catch (e: Exception) {
                e.stackTrace
                // If the page cannot be loaded, the activity closes.
                finish()
            }
        }
    }

    /**
     * Only a fresh initialization switches to native mode and cues the current video. A restored
     * player keeps its own state, and useWebPlayer is left unchanged.
     */
    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, youTubePlayer: YouTubePlayer?, wasRestored: Boolean) {
        if (!isFinishing && !destroyed) {
            loadingView?.visibility = View.GONE
            webView?.visibility = View.GONE
            this.youTubePlayer = youTubePlayer
            if (!wasRestored) {
                this.useWebPlayer = false
                this.cueCurrentVideo()
            }
        }
    }

    private fun cueCurrentVideo() {
        if (youTubePlayer != null) {
            try {
                // Cueing loads the video without starting it, so playback waits for the user or
                // the media key.
                youTubePlayer?.cueVideo(videoId)
            } catch (e: IllegalStateException) {
                //Exception
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event == null) {
            super.dispatchKeyEvent(event)
        } else if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && event.action == KeyEvent.ACTION_UP) {
            if (!useWebPlayer) {
                if (youTubePlayer != null) {
                    try {
                        youTubePlayer?.let {
                            if (it.isPlaying()) it.pause() else it.play()
                        }
                    } catch (e: IllegalStateException) {
                        //Exception
                    }
                }
            } else if (webView != null) {
                // This runs the toggleYT function defined in the generated page, which pauses or
                // resumes the iframe player.
                webView?.loadUrl("javascript:toggleYT();")
            }
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * A native initialization failure hides the native view and shows the web page, unless the
     * activity is already closing.
     */
    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
        if (!isFinishing && !destroyed) {
            youtubeView?.visibility = View.GONE
            loadWebPlayer(false)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes are forwarded so the embedded page is told when the window gains or loses
        // focus.
        webView?.onWindowFocusChanged(hasFocus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                // A result for request code 1 reinitializes the native player with the first key,
                // but only while native mode is active.
                if (youtubeView != null && !useWebPlayer) {
                    val keysAvailable = YouTubeApi.getApiKeys()
                    if (keysAvailable.isNotEmpty()) {
                        youtubeView?.initialize(keysAvailable[0], this)
                    }
                }
            }
        }
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(PlayActivity::class.java.name)
        super.onStart()
    }
}
