/*
 * Starts the given rotation on the header logo when it is tapped, and blocks further taps until
 * the animation listener turns them on again.
 */
package com.telvatro.kidstube

import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView

/**
 * OnClickListener for the header logo image
 */
class HeaderLogoClickListener(private val headerLogo: ImageView, private val animation: RotateAnimation) : View.OnClickListener {

    override fun onClick(view: View?) {
        headerLogo.startAnimation(animation)
        headerLogo.isClickable = false
    }

}
