/*
 * A seek-complete listener for MediaPlayer that ignores the event.
 */
package com.telvatro.kidstube

import android.media.MediaPlayer

internal object NoOpSeekCompleteListener : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer?) {

    }
}
