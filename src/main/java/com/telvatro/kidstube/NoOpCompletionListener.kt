/*
 * A completion listener for MediaPlayer that ignores the event.
 */
package com.telvatro.kidstube

import android.media.MediaPlayer

internal object NoOpCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {

    }
}
