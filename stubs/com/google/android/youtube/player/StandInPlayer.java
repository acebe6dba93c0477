package com.google.android.youtube.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in player of the YouTube Android Player API stand-in: it keeps the loaded list and the
 * index of the current video and calls the listeners the app sets, but plays nothing. next(),
 * previous() and endVideo() are what a person or the end of a video would do to the real one.
 */
public class StandInPlayer implements YouTubePlayer {
    private List<String> mVideoIds = new ArrayList<>();
    private int mIndex;
    private int mLoads;
    private PlaylistEventListener mPlaylistListener;
    private PlayerStateChangeListener mStateListener;

    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void loadVideos(List<String> videoIds) {
        loadVideos(videoIds, 0, 0);
    }

    @Override
    public void loadVideos(List<String> videoIds, int startIndex, int timeMillis) {
        mVideoIds = new ArrayList<>(videoIds);
        mIndex = startIndex;
        mLoads++;
        if (mStateListener != null) {
            mStateListener.onLoading();
            mStateListener.onLoaded(getCurrentVideoId());
            mStateListener.onVideoStarted();
        }
    }

    @Override
    public void setPlaylistEventListener(PlaylistEventListener listener) {
        mPlaylistListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mStateListener = listener;
    }

    public List<String> getVideoIds() {
        return mVideoIds;
    }

    public String getCurrentVideoId() {
        return mVideoIds.get(mIndex);
    }

    public void next() {
        mPlaylistListener.onNext();
        mIndex++;
    }

    public void previous() {
        mPlaylistListener.onPrevious();
        mIndex--;
    }

    /**
     * The current video ends: unless the listener loads something, the next one starts, or the
     * playlist ends after the last one.
     */
    public void endVideo() {
        int loads = mLoads;
        mStateListener.onVideoEnded();
        if (loads != mLoads) {
            return;
        }
        if (mIndex + 1 < mVideoIds.size()) {
            next();
        } else {
            mPlaylistListener.onPlaylistEnded();
        }
    }
}
