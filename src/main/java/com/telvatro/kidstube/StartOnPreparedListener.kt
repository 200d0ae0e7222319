/*
 * A prepared listener that starts playback on the player that reports it is ready.
 */
package com.telvatro.kidstube

import android.media.MediaPlayer

internal object StartOnPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
    }
}
