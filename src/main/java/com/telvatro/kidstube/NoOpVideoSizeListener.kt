/*
 * A video-size-change listener for MediaPlayer that ignores every size report.
 */
package com.telvatro.kidstube

import android.media.MediaPlayer

internal object NoOpVideoSizeListener : MediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {

    }
}
