/*
 * Shows a grid of channels and opens a channel screen when one is tapped. Depending on remote
 * settings, it also adds banner and interstitial ads. onCreate wires up the grid, the logo
 * animation and the ads, then starts ChannelLoadTask. The task reads the channel list from a disk
 * cache; failing that, it downloads the list from a configured URL and caches it; failing that, it
 * reads a bundled raw file. It parses the JSON on a worker thread, then, back on the main thread,
 * appends the result to the channels list that both the adapter and the click handler index by
 * grid position. If a download fails with no connection, a no-network dialog appears instead, and
 * its button starts a fresh task.
 */
package com.telvatro.kidstube

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.telvatro.app.App
import com.telvatro.app.AppConfig
import com.telvatro.cache.StringDiskCache
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class MainActivity : Activity() {
    /**
     * Set in onCreate before the load task starts, so the task's main-thread callback can always
     * reach it.
     */
    private lateinit var channelAdapter: ChannelsAdapter
    /**
     * Loading container, hidden once loading finishes, whatever the result.
     */
    private var loadingLayout: LinearLayout? = null
    /**
     * Set in onDestroy and cleared in onResume. The task's main-thread callbacks check it so they
     * do not touch a dead activity.
     */
    private var isDestroyed = false

    private val TAG = "Home_ActivityTAG"
    /**
     * Backing list for the grid. Its order matches the adapter's positions, so a tapped position
     * looks up its Channel here.
     */
    private val channels = ArrayList<Channel>()
    /**
     * Stays null unless the block status setting is above zero when onCreate runs.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Counts channel taps since the last interstitial attempt and is reset once it passes the
     * configured limit.
     */
    private var itemClickCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {

        // Each lifecycle override here records its time for the Firebase Performance app start
        // trace before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("com.telvatro.kidstube.MainActivity")
        super.onCreate(savedInstanceState)
        try {
            // The immersive sticky flag only exists from KitKat on, so older versions only hide
            // the navigation bar.
            window.decorView.systemUiVisibility = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } catch (e: IllegalStateException) {

        }

        setContentView(R.layout.activity_main)
        val adView = findViewById<RelativeLayout>(R.id.adView)
        val grid = findViewById<GridView>(R.id.gridView)
        val headerLogo = findViewById<ImageView>(R.id.headerLogo)

        loadingLayout = findViewById<LinearLayout>(R.id.loading)

        channelAdapter = ChannelsAdapter(this)

        grid.adapter = channelAdapter
        grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            var channel: Channel? = null
            try {
                channel = channels[position]
            } catch (ex: NullPointerException) {
                ex.stackTrace
            }

            if (channel != null) {
                itemClickCount++
                val limit = App.instance.getLongSetting(AppConfig.blockEverySlideKey)
                // With a limit of 3, taps 1 to 3 only count up. Tap 4 makes the count 4, which
                // resets it and tries an ad. So an ad is tried on every fourth tap, before the
                // channel screen opens.
                if (itemClickCount > limit) {
                    itemClickCount = 0
                    showInterstitialAd()
                }

                // The loader keeps only entries of type "channel", so this check passes for every
                // loaded item. The extras carry the grid position, the channel id and its name.
                if (channel.type == "channel") {
                    val channelActivityIntent = Intent(applicationContext, ChannelActivity::class.java)
                    channelActivityIntent.putExtra("position", position)
                    channelActivityIntent.putExtra("channel", channel.id)
                    channelActivityIntent.putExtra("title", channel.name)
                    startActivity(channelActivityIntent)
                }
            }
        }

        // Runs the load off the main thread. The grid stays empty behind the loading layout until
        // onPostExecute fills it.
        ChannelLoadTask().execute()


        // One full turn about the logo's centre, lasting one second at a steady speed.
        val headerLogoAnimation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        headerLogoAnimation.setDuration(1000)
        headerLogoAnimation.setInterpolator(LinearInterpolator())
        headerLogoAnimation.setAnimationListener(HeaderLogoAnimationListener(headerLogo))
        // The click listener starts the rotation and disables clicks. The animation listener swaps
        // the images and turns clicks back on at the end, so taps during a turn are ignored.
        headerLogo.setOnClickListener(HeaderLogoClickListener(headerLogo, headerLogoAnimation))

        // The interstitial is loaded once here and reloaded after each show in showInterstitialAd.
        if (App.instance.getLongSetting(AppConfig.admobBlockStatusKey) > 0) {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(App.instance.getStringSetting(AppConfig.admobBlockKey))
            interstitialAd!!.loadAd(AdRequest.Builder().tagForChildDirectedTreatment(true).build())
        }



        // Without the banner setting, the ad container is set to GONE, so it takes no space in the
        // layout.
        if (App.instance.getLongSetting(AppConfig.admobBannerStatusKey) > 0) {
            val banner = AdView(this)
            banner.setAdSize(AdSize.SMART_BANNER)
            banner.setAdUnitId(App.instance.getStringSetting(AppConfig.admobBannerKey))
            banner.loadAd(AdRequest.Builder().tagForChildDirectedTreatment(true).build())
            adView.visibility = View.VISIBLE
            adView.addView(banner)
        } else {
            adView.visibility = View.GONE
        }
    }

    /**
     * An inner class, so its callbacks can reach the activity's resources, list, adapter and
     * flags. An AsyncTask instance runs only once, so each retry creates a new one.
     */
    private inner class ChannelLoadTask : AsyncTask<Void, Int, ArrayList<Channel>>() {

        override fun doInBackground(vararg params: Void): ArrayList<Channel>? {
            return loadChannels(*params)
        }

        /**
         * Runs on the main thread, and only when the task was not cancelled.
         */
        override fun onPostExecute(result: ArrayList<Channel>?) {
            showChannels(result)

        }

        override fun onProgressUpdate(vararg values: Int?) {
            handleProgress(*values)
        }

        protected fun loadChannels(vararg params: Void): ArrayList<Channel> {
            Log.e(TAG, "mainActivity doInBackground")
            val channels = ArrayList<Channel>()
            // The cache entry "channelsList" holds the last non-empty download.
            val cache = StringDiskCache(applicationContext, 2)
            val channelsList = cache.get("channelsList")

            var json: String? = channelsList
            var channel: Channel?
            val channelsJson: JSONArray
            var channelJson: JSONObject?
            var channelName: String
            var channelId = ""
            var thumb = ""
            var type: String
            // an entry is only kept when it has both an id and a thumb
            var hasIdAndThumb: Boolean

            // A cached value counts as usable only when it is at least 20 characters long after
            // trimming. Null, blank or shorter values force a download; for example, a cached "[]"
            // of 2 characters triggers a fetch.
            var getFromServer = false
            if (channelsList != null) {
                if (channelsList!!.trim { it <= ' ' } == "" || channelsList!!.trim { it <= ' ' }.length < 20) {
                    getFromServer = true
                    Log.e(TAG, "channelsList IS empty; getFromServer = true;")
                }
            } else {
                getFromServer = true
                Log.e(TAG, "channelsList IS NULL; getFromServer = true;")
            }

            val channelsUrl = App.instance.getStringSetting(AppConfig.channelsFileKey)
            // With no URL configured, nothing is fetched and json keeps the cached value.
            if (getFromServer && channelsUrl != "") {
                Log.e(TAG, "getFromServer")
                val httpClient = OkHttpClient()
                val request_list = Request.Builder()
                        .url(channelsUrl)
                        .build()
                try {
                    val response_list = FirebasePerfOkHttpClient.execute(httpClient.newCall(request_list))
                    // A null response or body, or an error status, becomes "", which falls
                    // through to the raw file. Only a non-empty body is cached, so an empty reply
                    // is fetched again next time.
                    json = response_list?.takeIf { it.isSuccessful }?.body()?.string()?.trim { it <= ' ' } ?: ""
                    if (json != "") {
                        cache.put("channelsList", json)
                    }
                } catch (er: Exception) {
                    er.printStackTrace()
                    // After a failure with no connection, progress code 10 asks the main thread
                    // for the no-network dialog, and cancelling stops onPostExecute from running.
                    // The rest of this method still runs, but its result is dropped.
                    if (!App.instance.isConnected()) {
                        publishProgress(10)
                        cancel(true)
                    }
                }

            }

            // The bundled raw file is the last resort. It is read line by line into one string,
            // with the line breaks dropped.
            if (json == null || json == "") {
                val sb = StringBuilder()
                try {
                    BufferedReader(InputStreamReader(resources.openRawResource(R.raw.channels))).use { br -> br.lineSequence().forEach { sb.append(it) } }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                json = sb.toString()
            }

            // A JSONException ends the loop early but keeps the channels added so far. For
            // example, if entry 3 is not an object, entries 1 and 2 are still returned.
            try {
                channelsJson = JSONArray(json)
                var i = 0
                while (i < channelsJson.length()) {
                    channel = null

                    channelJson = channelsJson.getJSONObject(i)
                    if (channelJson == null) {
                        Log.e(TAG, "object IS NULL; continue;")
                    } else {
                        // channelId and thumb carry over between loop passes, but an entry lacking
                        // either one is dropped, so an earlier entry's value never reaches a
                        // Channel.
                        if (channelJson.has("id")) {
                            channelId = channelJson.getString("id")
                            hasIdAndThumb = true
                        } else {
                            hasIdAndThumb = false
                        }
                        // A missing title gets a fixed default, unlike a missing id or thumb.
                        channelName = if (channelJson.has("title"))
                            channelJson.getString("title")
                        else
                            "قناة اطفال"
                        if (channelJson.has("thumb")) {
                            thumb = channelJson.getString("thumb")
                        } else {
                            hasIdAndThumb = false
                        }
                        // A missing type becomes "", which fails the type check below, so such
                        // entries are dropped too.
                        type = if (channelJson.has("type")) {
                            channelJson.getString("type")
                        } else {
                            ""
                        }
                        // For example,
                        // [{"id":"a","thumb":"t","type":"channel"},{"id":"b","type":"channel"}]
                        // yields one Channel with the default title, because the second entry has
                        // no thumb.
                        if (hasIdAndThumb && type == "channel") {
                            channel = Channel(thumb, channelName, channelId, type)
                            channels.add(channels.size, channel)
                        }
                    }
                    i++
                }
            } catch (ex: JSONException) {
                ex.stackTrace
            }

            return channels
        }

        protected fun handleProgress(vararg values: Int?) {
            super.onProgressUpdate(*values)

            // Progress may arrive after the activity is finishing; no dialog is shown then. The
            // task that publishes code 10 has cancelled itself by the time it arrives.
            if (isFinishing() || isDestroyed) {
                return
            }

            if (values.isNotEmpty()) {
                val error = values[0]
                // Only code 10 is acted on; any other value is ignored.
                if (error == 10) {
                    showNoNetworkDialog()
                }
            }
        }

        protected fun showChannels(result: ArrayList<Channel>?) {
            // Results are dropped when the activity is finishing or destroyed, or when the task
            // was cancelled.
            if (isFinishing() || isDestroyed || isCancelled) {
                return
            }

            loadingLayout?.visibility = View.GONE

            if (result == null) {
                Log.e(TAG, "result IS NULL")
            } else {
                // An empty result hides the loading layout but leaves the grid empty.
                if (result.size > 0) {
                    // Appends rather than replaces, and hands the same list to the adapter, so
                    // list positions and grid positions stay in step.
                    channels.addAll(result)
                    channelAdapter.setChannels(channels)
                }
            }

        }

    }

    private fun showNoNetworkDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getText(R.string.no_network_title))
        builder.setMessage(getText(R.string.no_network_msg))
        // Retry starts a new task, because a finished one cannot be executed again.
        builder.setPositiveButton(getText(R.string.no_network_button)) { dialog, which ->
            ChannelLoadTask().execute()
            dialog.dismiss()
        }
        builder.show()
    }

    private fun showInterstitialAd() {
        val insAd = interstitialAd

        // Ads are skipped on TV, when the setting is off, or when no ad was created. An ad that
        // has not loaded yet is skipped silently, though the caller has already reset the tap
        // counter.
        if (!isTvMode() && App.instance.getLongSetting(AppConfig.admobBlockStatusKey) > 0 &&
                insAd != null) {
            if (insAd.isLoaded) {
                insAd.show()
                // Requests the next ad right after showing one, so a later call can find it
                // loaded.
                insAd.loadAd(AdRequest.Builder().tagForChildDirectedTreatment(true).build())
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null) {
            return super.onKeyDown(keyCode, event)
        }

        // On TV the back key keeps its default handling. Elsewhere it asks for confirmation, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isTvMode()) {
            val builder = AlertDialog.Builder(this)

            // Set the alert dialog title
            builder.setTitle(getString(R.string.app_name))

            // Display a message on alert dialog
            builder.setIcon(R.mipmap.ic_launcher)
            builder.setMessage("هل تريد اغلاق البرنامج؟")

            // Set a positive button and its click listener on alert dialog
            builder.setPositiveButton("نعم", DialogInterface.OnClickListener { dialog, which // Finish the current activity
            ->
                finish()
            })

            // Display a negative button on alert dialog
            builder.setNegativeButton("قيم البرنامج", DialogInterface.OnClickListener { dialog, which ->
                val appPackageName = getPackageName()  // package name of the app
                try {
                    // Tries the store app first and falls back to the web page when no app handles
                    // the market link.
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")))
                } catch (e1: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            })

            builder.show()
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }

    }

    private fun isTvMode(): Boolean {
        // TV is detected from the current UI mode type.
        return (getSystemService(UI_MODE_SERVICE) as UiModeManager).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
    }

    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.telvatro.kidstube.MainActivity")
        super.onResume()
        isDestroyed = false
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Only an empty bundle gets the extra entry; a non-empty one is passed on unchanged.
        if (outState != null && outState.isEmpty()) {
            outState.putBoolean("bug:fix", true)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.telvatro.kidstube.MainActivity")
        super.onStart()
    }

}
