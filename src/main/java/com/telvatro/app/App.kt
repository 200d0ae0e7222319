/*
 * Sets up process-wide state at startup and serves settings from Firebase Remote Config to the
 * rest of the app. onCreate publishes the instance through the companion, initializes Firebase,
 * loads Remote Config defaults and starts a fetch. It then initializes ads with the app id read
 * through getStringSetting, and does so again once a successful fetch is activated. Last, it
 * forces an Arabic locale.
 */
package com.telvatro.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.telvatro.kidstube.R
import com.squareup.leakcanary.LeakCanary
import java.util.Locale
import kotlin.properties.Delegates

class App : Application() {

    private lateinit var preferences: SharedPreferences

    /**
     * True only when an active network exists and is connected or connecting; a missing service or
     * no active network gives false.
     */
    fun isConnected(): Boolean {
        val connectivityManager = this
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        val activeNetwork = connectivityManager?.activeNetworkInfo

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    override fun onCreate() {
        super.onCreate()

        // The leak analyzer runs in its own process; the app is not set up there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return
        }

        LeakCanary.install(this)

        // Reading App.instance before this line runs throws, and it is never set in the analyzer
        // process because of the return above.
        instance = this
        preferences = getSharedPreferences("kidsTubeSettingFile", Context.MODE_PRIVATE)

        // Initializes Firebase only when no app exists yet in this process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        firebaseRemoteConfig.setConfigSettings(FirebaseRemoteConfigSettings
                .Builder()
                .build())

        // Defaults answer every getter until a fetch is activated, so the ad id is readable
        // straight away.
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)

        // Cache expiration in seconds: 0 in debug always fetches fresh, otherwise results up to
        // 3600 s old are reused.
        firebaseRemoteConfig.fetch(
                if (AppConfig.isDebug) 0L else 3600L)
                .addOnCompleteListener(object: OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            // Fetched values reach the getters only after activation.
                            firebaseRemoteConfig.activateFetched()
                            MobileAds.initialize(applicationContext,
                                    getStringSetting(AppConfig.admobAppIdKey))
                        }
                    }
                })

        // Runs without waiting for the fetch, using defaults or values activated on an earlier
        // run.
        MobileAds.initialize(applicationContext,
                getStringSetting(AppConfig.admobAppIdKey))

        applyArabicLocale()
    }

    /**
     * Returns the activated value, else the default from remote_config_defaults.
     */
    fun getLongSetting(setting: String): Long {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        return remoteConfig.getLong(setting)
    }

    fun getStringSetting(setting: String): String {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        return remoteConfig.getString(setting) ?: ""
    }

    /**
     * Builds a copy of the current configuration with the Arabic locale and its right-to-left
     * layout direction, then applies it to this application's resources.
     */
    private fun applyArabicLocale() {
        val configuration = resources.configuration
        val newConfig = Configuration(configuration)
        val arabicLocale = Locale("ar")

        // setLayoutDirection and setLocale exist only from API 17; older versions assign the
        // locale field. Either way the configuration is pushed to resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newConfig.setLayoutDirection(arabicLocale)
            newConfig.setLocale(arabicLocale)
        } else {
            newConfig.locale = arabicLocale
        }
        resources.updateConfiguration(newConfig, null)
    }

    companion object {
        var instance: App by Delegates.notNull()
            private set
    }

}
