// Stand-in for the YouTube Android Player API's initialisation results.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
