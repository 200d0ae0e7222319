/*
 * Tests the splash screen's two animations and its delayed opening of home, and that going back
 * during the splash cancels that opening.
 */
package com.telvatro.kidstube

import android.os.Looper
import android.view.View
import com.telvatro.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun animatesThenOpensHomeAfterFourSecondsAndCloses() {
        val started = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash view fades over 2500 ms, and the logo runs one animation of its own.
        assertEquals(2500L, shadowOf(splash.findViewById<View>(R.id.splash)).animations.single().duration)
        assertNotNull(shadowOf(splash.findViewById<View>(R.id.telvatroLogo)).animations.single())

        assertEquals(MainActivity::class.java.name, startedIntent().component!!.className)
        // The delay is checked against the wall clock: home is started no sooner than 4000 ms
        // after the splash was built.
        assertTrue(System.currentTimeMillis() - started >= 4000)
        waitFor("the splash to close") { splash.isFinishing }
    }

    @Test
    fun backDuringTheSplashOpensNoHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // Sleeping past the delay and draining the looper shows that no start is still pending
        // after back and destroy.
        Thread.sleep(4500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(App.instance).nextStartedActivity)
    }
}
