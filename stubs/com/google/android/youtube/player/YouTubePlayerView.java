package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API's player view: an empty frame whose initialize
 * hands a StandInPlayer to the listener once the view is attached.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private StandInPlayer mPlayer;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                mPlayer = new StandInPlayer();
                listener.onInitializationSuccess(YouTubePlayerView.this, mPlayer, false);
            }
        });
    }

    public StandInPlayer getPlayer() {
        return mPlayer;
    }
}
