// Stand-in for the YouTube Android Player API (not served): YouTubeInitializationResult, why a player
// could not be initialized.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
