/*
 * Checks the application's start-up work: settings that keep built-in defaults until useSettings
 * supplies fetched values, the Arabic right-to-left locale, and the connectivity check.
 */
package com.telvatro.app

import android.net.ConnectivityManager
import android.view.View
import com.telvatro.kidstube.useSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun settingsAreTheDefaultsUntilFetchedValuesAreActivated() {
        val app = App.instance
        // Nothing has been fetched yet, so the built-in defaults apply, such as 3 for the
        // every-slide count.
        assertEquals(3L, app.getLongSetting(AppConfig.blockEverySlideKey))
        assertEquals("", app.getStringSetting(AppConfig.channelsFileKey))

        useSettings(AppConfig.blockEverySlideKey to 5, AppConfig.admobAppIdKey to "app-id-1")

        assertEquals(5L, app.getLongSetting(AppConfig.blockEverySlideKey))
        // Keys missing from the fetched set keep their defaults, so the search URL is still the
        // built-in one.
        assertEquals("https://www.googleapis.com/youtube/v3/search", app.getStringSetting(AppConfig.youtubeSearchUrlKey))
        // Activation also starts MobileAds with the fetched app id, which the test sees through
        // the log.
        assertTrue(ShadowLog.getLogsForTag("MobileAds").any { it.msg == "initialize app-id-1" })
    }

    @Test
    fun appliesArabicRightToLeft() {
        val configuration = App.instance.resources.configuration
        assertEquals("ar", configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, configuration.layoutDirection)
    }

    @Test
    fun isConnectedFollowsTheActiveNetwork() {
        assertTrue(App.instance.isConnected())
        // Robolectric reports an active network by default, and clearing it makes the check false.
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(App.instance.isConnected())
    }
}
