/*
 * Plays a YouTube video in an embedded player, with a queue of further videos listed below it.
 * onCreate takes the opening video id and an optional list of parcels from the intent, and records
 * the opening video in the local Parse History store. It then builds mListVideoId, the id list
 * that serves both as the player's playlist and as the lookup for list taps. The queue comes from
 * the passed list or, when none was passed, from a YouTube Data API search for videos related to
 * the opening one. currentVideoPositionPlay is shared state that playlist events, taps and the
 * repeat handler all read or move, and the player exists only after initialization succeeds.
 */
package com.zalrerel.musicbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zalrerel.musicbox.adapter.GridSpacingItemDecoration;
import com.zalrerel.musicbox.adapter.OnItemClickListener;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;
import com.zalrerel.musicbox.common.RequestQueueManager;
import com.zalrerel.musicbox.dto.Video;
import com.zalrerel.musicbox.dto.VideoParcelable;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlayActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private final String TAG = YoutubePlayActivity.class.getSimpleName();

    /**
     * Name of the preferences file read in onCreate; the repeat flag is stored in it under the key
     * "silentMode".
     */
    public final static String PREFS_NAME = "YOUTUBE_IS_REPEAT";

    private String mYoutubeVideoId;
    private ArrayList<VideoParcelable> mListVideoParcelable;
    /**
     * Playlist handed to the player. Index 0 is the opening video and updateData appends each
     * queued id after it, so player positions and indexes here line up.
     */
    private ArrayList<String> mListVideoId;

    protected Context mContext;

    protected YouTubePlayerView youTubeView;
    private RecyclerView mListVideo;
    private VideoRecyclerAdapter mVideoAdapter;
    private String mYoutubeBanner;
    private String mYoutubeTitle;
    /**
     * Index into mListVideoId of the entry playing; playlist events and taps move it, and the
     * repeat handler restarts from it.
     */
    private int currentVideoPositionPlay = 0;
    /**
     * Null until onInitializationSuccess, so a tap before then only updates the index.
     */
    private YouTubePlayer player;
    private boolean mIsRepeat = true;
    /**
     * Base of the YouTube Data API search request; updateData appends the HTTP key and a
     * relatedToVideoId parameter.
     */
    private String urlYoutubeSearch = "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&key=";

    /**
     * Request code that ties the recovery dialog in onInitializationFailure to the retry in
     * onActivityResult.
     */
    protected static final int RECOVERY_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_youtube_play);
        mContext = this;

        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // The outcome arrives later in onInitializationSuccess or onInitializationFailure on this
        // activity.
        youTubeView.initialize(getString(R.string.YOUTUBE_API_KEY), this);

        Bundle b = getIntent().getExtras();
        mYoutubeVideoId = b.getString("YOUTUBE_ID");
        mListVideoParcelable = b.getParcelableArrayList("LIST_VIDEO");

        //Init data
        if (mListVideoParcelable == null) {
            mListVideoParcelable = new ArrayList<>();
        }
        mListVideoId = new ArrayList<>();
        // Without a YOUTUBE_ID extra, the first list entry becomes the opening video, so the list
        // must then hold at least one entry. updateData also appends that entry again: for a list
        // [A, B], mListVideoId becomes [A, A, B].
        if (mYoutubeVideoId == null) {
            VideoParcelable firstVideoParcelable = mListVideoParcelable.get(0);
            mYoutubeVideoId = firstVideoParcelable.getYoutubeId();
            mYoutubeBanner = firstVideoParcelable.getBanner();
            mYoutubeTitle = firstVideoParcelable.getTitle();
        } else {
            mYoutubeBanner = b.getString("BANNER");
            mYoutubeTitle = b.getString("TITLE");
        }
        mListVideoId.add(mYoutubeVideoId);
        // Runs after banner and title are set because a new History record copies them.
        saveToHistory();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);


        // Returns false when the flag was never stored, replacing the field's initial true.
        mIsRepeat = settings.getBoolean("silentMode", false);
        Log.d(TAG, "is repeat:" + mIsRepeat);

        mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                // indexOf returns the first match, so an item sharing the opening video's id
                // restarts at 0. Until initialization succeeds there is no player to load it.
                currentVideoPositionPlay = mListVideoId.indexOf(item.getYoutubeId());
                if (player != null) player.loadVideos(mListVideoId, currentVideoPositionPlay, 0);
            }
        }, false);

        mListVideo = (RecyclerView) findViewById(R.id.list_video);

        mListVideo.setHasFixedSize(true);

        mListVideo.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1);

        mListVideo.setLayoutManager(layoutManager);
        mListVideo.setAdapter(mVideoAdapter);

        // Must follow the adapter setup, since updateData adds items to mVideoAdapter.
        updateData();
    }

    /**
     * Fills the queue. A passed list is copied in order into adapter items and mListVideoId and
     * marked as one loaded page. An empty list triggers the related-video search instead, whose
     * results arrive later.
     */
    private void updateData() {
        Log.i(TAG, "run update data");
        for (VideoParcelable videoParcelable : mListVideoParcelable) {
            Video video = new Video();
            video.setTitle(videoParcelable.getTitle());
            video.setBanner(videoParcelable.getBanner());
            video.setKeyword(videoParcelable.getKeyword());
            String youtubeId = videoParcelable.getYoutubeId();
            video.setYoutubeId(youtubeId);
            mListVideoId.add(youtubeId);
            mVideoAdapter.addVideo(video);
        }
        if (mListVideoParcelable.size() != 0) {
            mVideoAdapter.notifyDataSetChanged();
            mVideoAdapter.nextPage();
            mVideoAdapter.setIsLoaded(true);
        } else {
            // Seeds the search from the current entry, which is index 0, the opening video, when
            // called from onCreate. For opening id X the URL ends with &relatedToVideoId=X.
            urlYoutubeSearch = urlYoutubeSearch + getString(R.string.YOUTUBE_API_KEY_HTTP) + "&relatedToVideoId=" + mListVideoId.get(currentVideoPositionPlay);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlYoutubeSearch,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // Each item needs id.videoId, snippet.title, snippet.description
                                // and snippet.thumbnails.high.url. A missing one throws and stops
                                // the loop, leaving earlier items added but the adapter not
                                // notified.
                                JSONArray items = jsonObject.getJSONArray("items");
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    JSONObject id = item.getJSONObject("id");
                                    JSONObject snippet = item.getJSONObject("snippet");
                                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");

                                    String videoId = id.getString("videoId");

                                    Video movieOutVO = new Video();
                                    movieOutVO.setBanner(thumbnails.getJSONObject("high").getString("url"));
                                    movieOutVO.setContent(snippet.getString("description"));
                                    movieOutVO.setKeyword(snippet.getString("title"));
                                    movieOutVO.setTitle(snippet.getString("title"));
                                    movieOutVO.setVideoId(videoId);
                                    movieOutVO.setYoutubeId(videoId);

                                    // Appended after the opening id, so search results follow it
                                    // in the playlist.
                                    mListVideoId.add(videoId);
                                    mVideoAdapter.addVideo(movieOutVO);
                                }
                                mVideoAdapter.notifyDataSetChanged();
                            } catch (JSONException error) {
                                Log.e(TAG, error.getMessage(), error);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.getMessage(), error);
                }
            }
            );
            // Add the request to the RequestQueue.
            RequestQueueManager.getInstance(mContext).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Records the opening video in the local datastore History class that MyVideoFragment pages
     * through. A record with the same youtubeId is pinned again rather than duplicated; otherwise
     * a new one is built from the banner, title and id set in onCreate.
     */
    private void saveToHistory() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("History");
        query.fromLocalDatastore();
        query.whereEqualTo("youtubeId", mYoutubeVideoId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    if (scoreList.size() > 0) {
                        ParseObject doc = scoreList.get(0);
                        doc.pinInBackground();
                    } else {
                        ParseObject doc = new ParseObject("History");
                        doc.put("banner", mYoutubeBanner);
                        doc.put("title", mYoutubeTitle);
                        doc.put("youtubeId", mYoutubeVideoId);
                        doc.pinInBackground();
                    }
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onInitializationSuccess(final YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        // On a restored player, playlist, style and listeners are not set again here.
        if (!wasRestored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            // Loads the ids collected so far; later taps and repeats pass mListVideoId again with
            // a start index.
            player.loadVideos(mListVideoId);
            player.setPlaylistEventListener(new YouTubePlayer.PlaylistEventListener() {
                @Override
                public void onPrevious() {
                    // These handlers keep currentVideoPositionPlay in step with the player's
                    // position, and the end of the playlist resets it to the first entry.
                    currentVideoPositionPlay--;
                }

                @Override
                public void onNext() {
                    currentVideoPositionPlay++;
                }

                @Override
                public void onPlaylistEnded() {
                    currentVideoPositionPlay = 0;
                }
            });
            player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(String s) {

                }

                @Override
                public void onAdStarted() {

                }

                @Override
                public void onVideoStarted() {

                }

                @Override
                public void onVideoEnded() {
                    Log.d(TAG, "onVideoEnded");
                    // With repeat on, the playlist is reloaded at the entry
                    // currentVideoPositionPlay points to, starting at 0 ms.
                    if (mIsRepeat) {
                        player.loadVideos(mListVideoId, currentVideoPositionPlay, 0);
                    }
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason errorReason) {

                }
            });
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's dialog, whose result comes back through
        // onActivityResult under RECOVERY_REQUEST.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            Log.e(TAG, errorReason.toString());
            Toast.makeText(this, getString(R.string.player_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_REQUEST) {
            // Retries initialization whatever the result code, reporting again to this activity.
            getYouTubePlayerProvider().initialize(getString(R.string.YOUTUBE_API_KEY), this);
        }
    }

    /**
     * Provider used for the retry, which is the player view from the layout.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return youTubeView;
    }

}
