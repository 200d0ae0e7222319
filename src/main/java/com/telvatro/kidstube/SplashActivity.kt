/*
 * Shows a launch screen that plays a sound, spins one image and wobbles the logo, then opens
 * MainActivity after about four seconds. onCreate starts the player and animations and launches a
 * background thread that sleeps and then does the handoff. That thread and onDestroy share the
 * destroyed flag: onDestroy sets it and then interrupts the sleep. The thread's finally block
 * reads the flag to decide whether to start MainActivity. In every case it releases the player and
 * finishes the activity.
 */
package com.telvatro.kidstube

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

class SplashActivity : Activity() {
    private var mediaPlayer: MediaPlayer? = null
    private var mSplashThread: Thread? = null
    private var destroyed = false
    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Reports the launcher activity's onCreate time to Firebase Performance's app start trace.
        // onStart and onResume report their own stages in the same way.
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.telvatro.kidstube.SplashActivity")
        super.onCreate(savedInstanceState)
        try {
            // Before KitKat only the navigation bar is hidden. From KitKat on, immersive sticky is
            // added, so the bars hidden by a swipe hide again by themselves.
            window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } catch (ise: IllegalStateException) {
        }

        setContentView(R.layout.splash)
        // The sound starts before the layout's animations begin.
        setupPlayer()
        val logo = findViewById(R.id.telvatroLogo) as ImageView?
        val splashView = findViewById(R.id.splash) as ImageView?
        val anim = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = 2500
        anim.interpolator = LinearInterpolator()
        splashView?.startAnimation(anim)
        val wobble = AnimationUtils.loadAnimation(this, R.anim.wobble)
        logo?.startAnimation(wobble)

        // Waits 4000 ms in 100 ms steps (40 sleeps). The finally block then opens MainActivity,
        // unless the splash was destroyed first, releases the player and closes the splash.
        // onDestroy interrupts the sleep.
        mSplashThread = object : Thread() {
            override fun run() {
                try {
                    var waited = 0
                    while (waited < 4000) {
                        Thread.sleep(100)
                        waited += 100
                    }
                } catch (e: InterruptedException) {
                    // do nothing
                } finally {
                    // When onDestroy has already run, no MainActivity is opened.
                    if (!destroyed) {
                        val i = Intent(applicationContext, MainActivity::class.java)
                        startActivity(i)
                    }
                    if (mediaPlayer != null) {
                        // stop throws IllegalStateException if the player is in a state that does
                        // not allow stopping. The exception is caught so that release and finish
                        // still run.
                        try {
                            mediaPlayer?.stop()
                        } catch (ise: IllegalStateException) {
                            ise.stackTrace
                        }
                        mediaPlayer?.release()
                    }
                    // This runs on the splash thread after every path, whether the wait was
                    // completed or interrupted.
                    finish()
                }
            }
        }
        mSplashThread?.start()

    }

    /**
     * Stops and releases any earlier player before making a new one. MediaPlayer.create returns an
     * already prepared player, or null if creation fails. In that case no sound plays and the
     * splash continues without it.
     */
    private fun setupPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        mediaPlayer = MediaPlayer.create(this, R.raw.splash)
        if (mediaPlayer != null) {
            mediaPlayer?.start()
            mediaPlayer?.setOnVideoSizeChangedListener(NoOpVideoSizeListener)
            // StartOnPreparedListener starts playback again whenever the player reports that it is
            // prepared.
            mediaPlayer?.setOnPreparedListener(StartOnPreparedListener)
            mediaPlayer?.setOnSeekCompleteListener(NoOpSeekCompleteListener)
            mediaPlayer?.setOnCompletionListener(NoOpCompletionListener)
        }
    }

    override fun onResume() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.telvatro.kidstube.SplashActivity")
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is set before the interrupt, so the thread's finally block, woken by the
        // interrupt, sees destroyed as true and skips opening MainActivity.
        destroyed = true
        mSplashThread?.interrupt()
    }

    override fun onStart() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.telvatro.kidstube.SplashActivity")
        super.onStart()
    }
}
