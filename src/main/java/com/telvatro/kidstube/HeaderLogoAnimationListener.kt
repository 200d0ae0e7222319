/*
 * Shows the eyes image while the logo animation runs, then puts the logo image back and turns
 * clicks on again.
 */
package com.telvatro.kidstube

import android.view.animation.Animation
import android.widget.ImageView

/**
 * Animation listener to manage the header logo image during animation life-cycle
 */
class HeaderLogoAnimationListener(private val headerLogo: ImageView) : Animation.AnimationListener {


    override fun onAnimationStart(animation: Animation?) {
        headerLogo.setImageResource(R.drawable.eyes)
    }

    override fun onAnimationEnd(animation: Animation?) {
        headerLogo.setImageResource(R.drawable.logo)
        // Undoes the click block set when the animation was started.
        headerLogo.isClickable = true
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
