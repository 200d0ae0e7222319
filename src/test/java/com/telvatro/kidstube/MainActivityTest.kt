/*
 * Tests the home screen, which loads the channel list from cache, then from the configured URL,
 * then from the bundled file. It also covers entry filtering, the channel tap with its
 * interstitial count, TV and switched-off ad rules, the offline retry dialog, the back-key dialog
 * and the spinning logo. The helpers wait for the loading view to hide and read Channel names from
 * the grid adapter.
 */
package com.telvatro.kidstube

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.telvatro.app.App
import com.telvatro.app.AppConfig
import com.telvatro.cache.StringDiskCache
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * Each name becomes one valid channel entry with id "id-" plus the name, a thumbnail and type
 * "channel".
 */
fun channelList(vararg names: String) =
        names.joinToString(",", "[", "]") { """{"id":"id-$it","title":"$it","thumb":"t","type":"channel"}""" }

/**
 * Interstitial displays are counted from log lines under the tag "InterstitialAd" that begin with
 * "show".
 */
fun interstitialsShown() = ShadowLog.getLogsForTag("InterstitialAd").count { it.msg.startsWith("show") }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    /**
     * These are the names from the bundled channel file, in file order.
     */
    private val bundled = listOf("قناة الحروف", "قناة الأرقام", "قناة الألوان")

    @After
    fun stopServer() = server.shutdown()

    private fun home(): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the channel list") { home.findViewById<View>(R.id.loading).visibility == View.GONE }
        return home
    }

    private fun grid(home: MainActivity) = home.findViewById<GridView>(R.id.gridView)

    private fun names(home: MainActivity) = grid(home).let { grid -> (0 until grid.count).map { (grid.adapter.getItem(it) as Channel).name } }

    @Test
    fun showsTheBundledChannelsWithNameAndPlaceholder() {
        val home = home()
        assertEquals(bundled, names(home))

        val cell = grid(home).adapter.getView(1, null, grid(home))
        assertEquals(bundled[1], cell.findViewById<TextView>(R.id.item_text).text.toString())
        // A cell shows the channel name and the placeholder drawable in place of a loaded
        // thumbnail.
        assertEquals(R.drawable.placeholder, shadowOf(cell.findViewById<ImageView>(R.id.item_image).drawable).createdFromResId)
    }

    @Test
    fun listComesFromCacheThenUrlThenBundledFile() {
        val cache = StringDiskCache(App.instance, 2)
        useSettings(AppConfig.channelsFileKey to server.url("/channels.json"))

        cache.put("channelsList", channelList("Cached"))
        assertEquals(listOf("Cached"), names(home()))
        // A non-empty cached list is used as it is, with no request to the URL.
        assertEquals(0, server.requestCount)

        // A cached list with no entries counts as missing, so the URL is fetched and its body
        // replaces the cache.
        cache.put("channelsList", "[ ]                ")
        server.enqueue(MockResponse().setBody(channelList("Served")))
        assertEquals(listOf("Served"), names(home()))
        assertEquals(channelList("Served"), cache["channelsList"])

        cache.put("channelsList", "[ ]")
        server.enqueue(MockResponse().setBody(" "))
        // A blank body falls back to the bundled file and leaves the cache untouched, and the 404
        // below does the same.
        assertEquals(bundled, names(home()))
        assertEquals("[ ]", cache["channelsList"])

        server.enqueue(MockResponse().setResponseCode(404).setBody("<html><body>Not Found</body></html>"))
        assertEquals(bundled, names(home()))
        assertEquals("[ ]", cache["channelsList"])
    }

    @Test
    fun keepsOnlyChannelEntriesWithIdAndThumbInOrderUpToBadJson() {
        StringDiskCache(App.instance, 2).put("channelsList", """[
            {"id":"a","title":"A","thumb":"t","type":"channel"},
            {"title":"no id","thumb":"t","type":"channel"},
            {"id":"b","title":"no thumb","type":"channel"},
            {"id":"c","title":"list","thumb":"t","type":"playlist"},
            {"id":"d","thumb":"t","type":"channel"},
            "bad",
            {"id":"e","title":"E","thumb":"t","type":"channel"}]""")
        // Only entries of type "channel" with both id and thumb are kept, in order. The one
        // without a title gets a fallback name, and reading stops at "bad", so "e" never appears.
        assertEquals(listOf("A", "قناة اطفال"), names(home()))
    }

    @Test
    fun tapOpensTheChannelAndEveryFourthTapShowsAnInterstitial() {
        useSettings(AppConfig.admobBlockStatusKey to 1, AppConfig.admobBlockKey to "block-1", AppConfig.admobBannerStatusKey to 1)
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.adView).visibility)

        // With the default every-slide count of 3, taps one to three show nothing and the fourth
        // shows an interstitial.
        repeat(3) { grid(home).performItemClick(null, 1, 1) }
        assertEquals(0, interstitialsShown())
        grid(home).performItemClick(null, 1, 1)
        assertEquals(1, interstitialsShown())

        val intent = startedIntent()
        assertEquals(ChannelActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("position", -1))
        // The second bundled entry has the channel id "UCkidsNumbers", and its name goes along as
        // the title.
        assertEquals("UCkidsNumbers", intent.getStringExtra("channel"))
        assertEquals(bundled[1], intent.getStringExtra("title"))
    }

    @Test
    fun noInterstitialOnTvOrWhenOffAndNoBannerWhenOff() {
        useSettings(AppConfig.blockEverySlideKey to 0)
        val home = home()
        // With default settings the banner is gone and no interstitial follows the tap.
        assertEquals(View.GONE, home.findViewById<View>(R.id.adView).visibility)
        grid(home).performItemClick(null, 0, 0)

        useSettings(AppConfig.blockEverySlideKey to 0, AppConfig.admobBlockStatusKey to 1)
        // In television UI mode no interstitial is shown, even with ads on and a count of 0.
        shadowOf(App.instance.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val tv = home()
        grid(tv).performItemClick(null, 0, 0)
        assertEquals(0, interstitialsShown())
    }

    @Test
    fun offlineFetchFailureShowsTheNoNetworkDialogWhoseButtonLoadsAgain() {
        var online = false
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                    if (online) MockResponse().setBody(channelList("Served")) else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        useSettings(AppConfig.channelsFileKey to server.url("/channels.json"))
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the no-network dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getText(R.string.no_network_title), shadowOf(dialog).title)

        online = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the served list") { grid(home).count == 1 }
    }

    @Test
    fun backKeyAsksYesClosesRateOpensTheStore() {
        val home = home()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("market://details?id=com.telvatro.kidstube", startedIntent().dataString)

        val web = Uri.parse("https://play.google.com/store/apps/details?id=com.telvatro.kidstube")
        // With activity checking on, only the web store URL resolves, so the market intent fails
        // and the rate button opens the web page; home stays open.
        shadowOf(App.instance).checkActivities(true)
        shadowOf(App.instance.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web), ResolveInfo())
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(web, startedIntent().data)
        assertFalse(home.isFinishing)

        home.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("home to close") { home.isFinishing }
    }

    @Test
    fun headerLogoSpinsOnceShowingTheEyes() {
        val logo = home().findViewById<ImageView>(R.id.headerLogo)
        logo.performClick()
        // A tap starts one 1000 ms animation; its first posted task swaps in the eyes drawable and
        // makes the logo unclickable, and once the looper runs dry the logo is back and clickable.
        assertEquals(1000L, shadowOf(logo).animations.single().duration)

        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(R.drawable.eyes, shadowOf(logo.drawable).createdFromResId)
        assertFalse(logo.isClickable)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.logo, shadowOf(logo.drawable).createdFromResId)
        assertTrue(logo.isClickable)
    }
}
