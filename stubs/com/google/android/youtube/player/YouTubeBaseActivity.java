package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's base activity of a YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity {
}
