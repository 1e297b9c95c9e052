// Stand-in for the YouTube Android Player API (not served): YouTubePlayerSupportFragment, a plain video
// player. Once its view exists it hands its player to the listener given to initialize; the view shows
// which video the player holds.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (screen != null) connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        // Light text: the player sits on a black background.
        screen.setTextColor(Color.WHITE);
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) connect();
    }

    private void connect() {
        YouTubePlayer.OnInitializedListener initialized = listener;
        listener = null;
        initialized.onInitializationSuccess(this, new Player(), false);
    }

    private class Player implements YouTubePlayer {
        @Override
        public void cueVideo(String videoId) {
            // Shows the id as text, while the YouTube player cues the video's thumbnail without
            // playing it.
            screen.setText("YouTube video " + videoId);
        }

        // The plain player has no full-screen mode, so its full-screen settings change nothing.
        @Override
        public void addFullscreenControlFlag(int controlFlag) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }
    }
}
