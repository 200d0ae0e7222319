/*
 * Shows a grid of videos for the channel named in the launching Intent and opens PlayActivity for
 * a tapped item. onCreate reads the "channel" and "title" extras, binds channelItems to a
 * VideosAdapter and starts LoadChannelTask, which reads a disk cache or fetches from YouTubeApi
 * off the main thread, then appends the parsed items to channelItems and refreshes the adapter.
 * Banner and interstitial ads are built only when their status settings are above zero, and grid
 * taps are counted toward showing the interstitial. When a fetch comes back empty with no
 * connection, a dialog offers to run the task again.
 */
package com.telvatro.kidstube

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.perf.metrics.AppStartTrace
import com.telvatro.app.App
import com.telvatro.app.AppConfig
import com.telvatro.app.YouTubeApi
import com.telvatro.cache.StringDiskCache

class ChannelActivity : Activity() {
    private var adapter: VideosAdapter? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Taps on grid items since the last interstitial attempt; reset to 0 on each attempt, whether
     * or not an ad is shown.
     */
    private var clickCount = 0
    private var channelId: String? = null
    private var loadingLayout: LinearLayout? = null
    private var backLayer: RelativeLayout? = null
    /**
     * Shared by the adapter and LoadChannelTask; it is only appended to, so a retried load adds
     * its items after any already shown.
     */
    private val channelItems = ArrayList<VideoItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.telvatro.kidstube.ChannelActivity")
        super.onCreate(savedInstanceState)

        try {
            val decorView = window.decorView
            // Below KitKat only the navigation bar is hidden; from KitKat, immersive sticky keeps
            // it hidden after the user swipes it back in.
            val uiOptions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions
        } catch (_: IllegalStateException) {
        }

        setContentView(R.layout.activity_channel)

        val adViewLayout = findViewById<RelativeLayout>(R.id.adView)
        val gridView = findViewById<GridView>(R.id.gridViewChannel)
        val channelTitleView = findViewById<TextView>(R.id.channelTitle)
        val backButton = findViewById<ImageView>(R.id.back)
        loadingLayout = findViewById(R.id.loading)
        backLayer = findViewById(R.id.backLayer)

        channelId = intent.getStringExtra("channel")
        val channelTitle = intent.getStringExtra("title")

        // A missing or empty channel id closes the screen before the adapter, task, listeners or
        // ads are set up.
        if (channelId == null || channelId == "") {
            finish()
            return
        }

        channelTitleView?.text = channelTitle
        adapter = VideosAdapter(this, channelItems)
        gridView?.adapter = adapter
        LoadChannelTask().execute(channelId)

        gridView?.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            val videoItem = try {
                channelItems[position]
            } catch (e: NullPointerException) {
                e.stackTrace
                null
            }

            if (videoItem != null) {
                clickCount++
                if (clickCount > App.instance.getLongSetting(AppConfig.blockEverySlideKey)) {
                    clickCount = 0
                    tryShowInterstitialAd()
                }

                // PlayActivity gets the grid position plus channel, video id and title, so it can
                // find the same item again.
                val openPlayIntent = Intent(applicationContext, PlayActivity::class.java)
                openPlayIntent.putExtra("position", position)
                openPlayIntent.putExtra("channel", channelId)
                openPlayIntent.putExtra("video", videoItem.id)
                openPlayIntent.putExtra("title", videoItem.title)
                startActivity(openPlayIntent)
            }
        }

        backButton?.setOnClickListener { finish() }
        backLayer?.setOnClickListener { finish() }
        // Called here and again in onResume, so the back layer is hidden briefly each time the
        // screen returns.
        scheduleBackLayerReveal()

        // The interstitial is only built when its status setting is above 0. tryShowInterstitialAd
        // checks that again, with interstitialAd != null.
        if (App.instance.getLongSetting(AppConfig.admobBlockStatusKey) > 0L) {
            interstitialAd = InterstitialAd(this).apply {
                adUnitId = App.instance.getStringSetting(AppConfig.admobBlockKey)
                loadAd(AdRequest.Builder().tagForChildDirectedTreatment(true).build())
            }
        }

        if (App.instance.getLongSetting(AppConfig.admobBannerStatusKey) > 0L) {
            val banner = AdView(this).apply {
                adSize = AdSize.SMART_BANNER
                adUnitId = App.instance.getStringSetting(AppConfig.admobBannerKey)
                loadAd(AdRequest.Builder().tagForChildDirectedTreatment(true).build())
            }
            adViewLayout?.visibility = View.VISIBLE
            adViewLayout?.addView(banner)
        } else {
            adViewLayout?.visibility = View.GONE
        }
    }

    private fun showNoNetworkDialog() {
        val alert = android.app.AlertDialog.Builder(this@ChannelActivity)
        alert.setTitle(this@ChannelActivity.getText(R.string.no_network_title))
        alert.setMessage(this@ChannelActivity.getText(R.string.no_network_msg))
        alert.setPositiveButton(this@ChannelActivity.getText(R.string.no_network_button)) { dialog: DialogInterface, _: Int ->
            LoadChannelTask().execute(channelId)
            dialog.dismiss()
        }
        alert.show()
    }

    private fun tryShowInterstitialAd() {
        val isTv = isTelevision()

        // TV devices never get the interstitial. If the ad is not loaded yet, the tap passes
        // without one, and clickCount has already been reset by the caller.
        if (!isTv && App.instance.getLongSetting(AppConfig.admobBlockStatusKey) > 0L && interstitialAd != null) {
            if (interstitialAd!!.isLoaded) {
                interstitialAd?.show()
                // Requests the next ad right after showing, so a later attempt can find one
                // loaded.
                interstitialAd?.loadAd(AdRequest.Builder().tagForChildDirectedTreatment(true).build())
            }
        }
    }

    private fun isTelevision(): Boolean {
        val uiManager = this@ChannelActivity.getSystemService(UI_MODE_SERVICE) as android.app.UiModeManager
        return uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    private fun scheduleBackLayerReveal() {
        if (backLayer != null) {
            backLayer?.visibility = View.INVISIBLE
            // The layer is shown again 600 ms later. Without a layer, a Handler on the current
            // thread posts the same step after 2000 ms.
            backLayer?.postDelayed({ backLayer?.visibility = View.VISIBLE }, 600)
        } else {
            android.os.Handler().postDelayed({ backLayer?.visibility = View.VISIBLE }, 2000)
        }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.telvatro.kidstube.ChannelActivity")
        super.onResume()
        scheduleBackLayerReveal()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        if (outState?.isEmpty == true) {
            // Keeps the saved state bundle from being empty
            outState.putBoolean("bug:fix", true)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.telvatro.kidstube.ChannelActivity")
        super.onStart()
    }

    /**
     * Takes the channel id as its first parameter and yields the parsed video list; progress
     * values are used only as codes for the UI thread.
     */
    private inner class LoadChannelTask : AsyncTask<String?, Int?, ArrayList<VideoItem>?>() {
        override fun doInBackground(vararg params: String?): ArrayList<VideoItem> {
            return loadChannelItems(*params)
        }

        override fun onPostExecute(list: ArrayList<VideoItem>?) {
            showChannelItems(list)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            if (values.isEmpty()) {
                return
            }

            // Code 10, published when the fetch is empty and there is no connection, is the only
            // one acted on.
            when (values[0]) {
                10 -> showNoNetworkDialog()
            }
        }

        protected fun loadChannelItems(vararg params: String?): ArrayList<VideoItem> {
            val result = ArrayList<VideoItem>()
            val cache = StringDiskCache(App.instance.applicationContext, 6)
            // Six is passed to StringDiskCache as given; the lookup key is the channel id, or an
            // empty string if it is null.
            var json: String? = cache[params[0] ?: ""]

            // Cached response missing or holding an API error: fetch again
            if (json == null || json == "" || json.contains("\"errors\": [") || json.contains("dailyLimitExceeded")) {
                json = YouTubeApi.fetchChannelSearch(params[0] ?: "")
                // An empty reply with a working connection is just returned as an empty list. With
                // no connection, cancel(true) means onPostExecute is not called for this run, so
                // the grid stays unchanged until the dialog reruns the task.
                if (json == "") {
                    if (!App.instance.isConnected()) {
                        publishProgress(10)
                        cancel(true)
                    }
                } else if (App.instance.getStringSetting(AppConfig.ytkkKey).contains("zooorooo:" + AppConfig.version)) {
                    cache.put(channelId, json)
                }
            }

            // An empty string skips parsing; any other text, cached or fresh, goes to
            // YouTubeApi.parseVideos.
            return if (json == "") {
                result
            } else {
                YouTubeApi.parseVideos(json!!)
            }
        }

        protected fun showChannelItems(list: ArrayList<VideoItem>?) {
            // isDestroyed exists only from API 17, so older devices check just finishing and
            // cancelled state before touching views.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !this@ChannelActivity.isDestroyed)
                    && !this@ChannelActivity.isFinishing
                    && !isCancelled) {

                loadingLayout?.visibility = View.GONE
                // An empty or null list still hides the loading view but leaves the grid empty.
                if (list != null && list.size > 0) {
                    channelItems.addAll(list)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
