// Stand-in for the YouTube Android Player API's player view, which needs the YouTube app: a blank
// key fails initialisation; any other key gives a player that keeps the cued video, whether it
// plays, and its position, and logs what it is asked to do.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The listener is called before initialize returns, whereas the real view binds to the
        // YouTube app and answers later.
        if (developerKey == null || developerKey.trim().isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            listener.onInitializationSuccess(this, new Player(), false);
        }
    }

    private static final class Player implements YouTubePlayer {
        private static final String TAG = "YouTubePlayer";
        private String videoId;
        private int position;
        private long playingSince = -1;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            position = 0;
            playingSince = -1;
            Log.i(TAG, "cueVideo " + videoId);
        }

        @Override
        public int getCurrentTimeMillis() {
            // Position keeps growing with uptime, as this stub knows no video length; the real
            // player stops at the video's end.
            return playingSince < 0 ? position : position + (int) (SystemClock.uptimeMillis() - playingSince);
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            position = milliSeconds;
            if (playingSince >= 0) {
                playingSince = SystemClock.uptimeMillis();
            }
            Log.i(TAG, "seekToMillis " + milliSeconds);
        }

        @Override
        public boolean isPlaying() {
            return playingSince >= 0;
        }

        @Override
        public void play() {
            if (videoId != null && playingSince < 0) {
                playingSince = SystemClock.uptimeMillis();
                Log.i(TAG, "play " + videoId);
            }
        }

        @Override
        public void pause() {
            if (playingSince >= 0) {
                position = getCurrentTimeMillis();
                playingSince = -1;
                Log.i(TAG, "pause " + videoId + " at " + position);
            }
        }

        @Override
        public void release() {
            pause();
            videoId = null;
        }
    }
}
