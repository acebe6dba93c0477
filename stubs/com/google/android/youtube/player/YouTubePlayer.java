package com.google.android.youtube.player;

import java.util.List;

/**
 * Stand-in for the YouTube Android Player API, which no registry serves: the player interface
 * with only the members this app calls. StandInPlayer implements it; nothing plays.
 */
public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void loadVideos(List<String> videoIds);

    void loadVideos(List<String> videoIds, int startIndex, int timeMillis);

    void setPlaylistEventListener(PlaylistEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    enum PlayerStyle {
        DEFAULT
    }

    enum ErrorReason {
        NOT_PLAYABLE
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaylistEventListener {
        void onPrevious();

        void onNext();

        void onPlaylistEnded();
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }
}
