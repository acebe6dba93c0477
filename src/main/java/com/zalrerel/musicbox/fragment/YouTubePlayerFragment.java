/*
 * Plays a YouTube video inside a fragment, lists more videos under the player and plays the whole
 * id list as a YouTube playlist. initParameter must run before onCreateView, because it creates
 * the id and parcelable lists that onCreateView, updateData and the player callbacks read.
 * onCreateView starts player initialization, records the video in the local History store and
 * reads the repeat setting. It then fills the list, either from parcelable videos or from a
 * YouTube Data API search for videos related to the current one. mListVideoId is the shared
 * playlist: the starting id is at index 0, later ids are appended, and currentVideoPositionPlay
 * indexes into it as playback moves.
 */
package com.zalrerel.musicbox.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zalrerel.musicbox.R;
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

public class YouTubePlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    /**
     * Exposes the player field, which stays null until initialization succeeds.
     */
    public YouTubePlayer getPlayer() {
        return player;
    }

    /**
    * Переменные
    * */
    private final String TAG = "YoutubePlayActivity";
    // Переменная для диалогового окна
    protected static final int RECOVERY_REQUEST = 1;
    // Плеер
    protected YouTubePlayerView youTubeView;
    /**
     * Set in onInitializationSuccess, then read by the click handler and the end-of-video repeat
     * logic.
     */
    private YouTubePlayer player;
    // Адаптер для списка видео меню
    private VideoRecyclerAdapter mVideoAdapter;
    // Список видео меню
    private RecyclerView mListVideo;
    // Текущая позиция видео в списке
    private Integer currentVideoPositionPlay = 0;
    // Список воспроизводимых видео
    private ArrayList<VideoParcelable> mListVideoParcelable;
    // Список видео на Youtube
    private ArrayList<String> mListVideoId;
    // Контекст
    protected Context mContext;
    // Иниициализация основыных переменных плеера
    public void initParameter(String _id, String _banner, String _title) {
        // Stores the starting video's id, banner and title and creates fresh id and parcelable
        // lists, with that id as the only playlist entry. This replaces any earlier lists, so call
        // it before the view is created.
        mYoutubeVideoId = _id;
        mListVideoParcelable = new ArrayList<>();
        mListVideoId = new ArrayList<>();
        mYoutubeBanner = _banner;
        mYoutubeTitle = _title;
        mListVideoId.add(mYoutubeVideoId);
    }

    // Переменная повтора видео
    private Boolean mIsRepeat = true;
    /**
     * The repeat flag above is overwritten in onCreateView from this preferences file, read under
     * the key silentMode. The URL below gets the HTTP API key and relatedToVideoId appended in
     * updateData.
     */
    public static final String PREFS_NAME = "YOUTUBE_IS_REPEAT";
    // Переменная ссылки youtube
    private String urlYoutubeSearch = "https://www.googleapis.com/youtube/v3/search" +
            "?part=snippet&type=video&key=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_youtube_play, container, false);

        mContext = getActivity();

        youTubeView = (YouTubePlayerView) rootView.findViewById(R.id.youtube_view);
        // Initialization is asynchronous. The player only arrives later in
        // onInitializationSuccess, so nothing in onCreateView can use it yet.
        youTubeView.initialize(getString(R.string.YOUTUBE_API_KEY), this);

        // Only needs the id, title and banner set by initParameter, so it can run before the list
        // is filled.
        saveToHistory();

        // Proccess is repeat or not
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing setting reads as false, so repeat is off unless the preference was saved as
        // true.
        mIsRepeat = settings.getBoolean("silentMode", false);

        Log.d(TAG, "is repeat:" + mIsRepeat);

        mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                // Занимаемся video play
                currentVideoPositionPlay = mListVideoId.indexOf(item.getYoutubeId());
                // indexOf gives the first position of the tapped video's id in the playlist, and
                // the player reloads the whole id list from that index at time 0. Before the
                // player exists, a tap only updates the position.
                if (player != null) player.loadVideos(mListVideoId, currentVideoPositionPlay, 0);
            }
        }, false);

        mListVideo = (RecyclerView) rootView.findViewById(R.id.list_video);

        mListVideo.setHasFixedSize(true);

        // A single column, so the list shows one video per row.
        int numberOfColumns = 1;

        mListVideo.addItemDecoration(new GridSpacingItemDecoration(numberOfColumns, 10, true));

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, numberOfColumns);
        mListVideo.setLayoutManager(layoutManager);
        mListVideo.setAdapter(mVideoAdapter);

        // Fills the list right away. currentVideoPositionPlay is still 0 here, so the
        // related-video search is built around the starting video.
        updateData();

        return rootView;

    }

    /**
     * Adds videos to the adapter and to mListVideoId from one of two sources. Entries in
     * mListVideoParcelable are copied directly and mark the adapter page as loaded. An empty
     * parcelable list starts an asynchronous related-video search instead, and its results are
     * appended when the response arrives.
     */
    private void updateData() {

        Log.i(TAG, "run update data");

        // Если в списке родительски id видео
        for (VideoParcelable videoParcelable : mListVideoParcelable) {
            Video video = new Video();
            video.setTitle(videoParcelable.getTitle());
            video.setBanner(videoParcelable.getBanner());
            video.setKeyword(videoParcelable.getKeyword());
            String _id = videoParcelable.getYoutubeId();
            video.setYoutubeId(_id);
            // Each id enters the playlist in the same order its item enters the adapter.
            mListVideoId.add(_id);
            mVideoAdapter.addVideo(video);
        }

        if (mListVideoParcelable.size() != 0) {
            //add new data
            mVideoAdapter.notifyDataSetChanged();
            mVideoAdapter.nextPage();
            mVideoAdapter.setIsLoaded(true);

        } else {
            // Example: with starting id X, the request asks for videos related to X. It uses the
            // HTTP API key resource, which is separate from the player key.
            String searchUrl = urlYoutubeSearch + getString(R.string.YOUTUBE_API_KEY_HTTP)+"&relatedToVideoId=" +
                    mListVideoId.get(currentVideoPositionPlay);
            // GET request sent through RequestQueueManager's queue below. The response listener
            // parses the result; the error listener only logs, so the list stays as it was.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, searchUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            Log.d(TAG, response);
                            try {
                                // Every item needs id.videoId, snippet.title, snippet.description
                                // and snippet.thumbnails.high.url. A missing one throws
                                // JSONException, which ends the loop at that item; earlier items
                                // stay in the adapter and the id list.
                                JSONObject jsonResponse = new JSONObject(response);
                                final JSONArray jsonItem = jsonResponse.getJSONArray("items");
                                for (int i = 0; i < jsonItem.length(); i++) {
                                    JSONObject itemJsonObject = jsonItem.getJSONObject(i);
                                    JSONObject idJson = itemJsonObject.getJSONObject("id");
                                    JSONObject snippetObject = itemJsonObject.getJSONObject("snippet");
                                    JSONObject thumbnailsJson = snippetObject.getJSONObject("thumbnails");
                                    String _id = idJson.getString("videoId");
                                    Video movieOutVO = new Video();
                                    movieOutVO.setBanner(thumbnailsJson.getJSONObject("high")
                                            .getString("url"));
                                    movieOutVO.setContent(snippetObject.getString("description"));
                                    // The snippet title serves as both keyword and title, and the
                                    // YouTube id doubles as the video id.
                                    movieOutVO.setKeyword(snippetObject.getString("title"));
                                    movieOutVO.setTitle(snippetObject.getString("title"));
                                    movieOutVO.setVideoId(_id);
                                    movieOutVO.setYoutubeId(_id);
                                    // On the first search this follows the starting id, so the
                                    // first result from the response gets playlist index 1, the
                                    // second index 2, and so on.
                                    mListVideoId.add(_id);
                                    mVideoAdapter.addVideo(movieOutVO);
                                }

                                // The adapter is refreshed once, after all items are parsed.
                                // Unlike the parcelable branch, the page and loaded flag are left
                                // unchanged.
                                mVideoAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                // print error
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // print error
                    Log.e(TAG, error.getMessage(), error);
                }
            });
            // Добавляем в очередь отправленный запрос
            RequestQueueManager.getInstance(mContext).addToRequestQueue(stringRequest);
        }

    }

    private String mYoutubeVideoId;
    private String mYoutubeTitle;
    private String mYoutubeBanner;

    /**
     * Records the starting video in the Parse local datastore only, by looking up History objects
     * with the same youtubeId. If there is a match, its first result is pinned again; otherwise a
     * new History object is built from the title and banner and pinned. A failed lookup is only
     * logged, and the video is then not recorded.
     */
    private void saveToHistory() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("History");
        query.fromLocalDatastore();
        query.whereEqualTo("youtubeId", mYoutubeVideoId);
        query.findInBackground(new FindCallback<ParseObject>() {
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

    /**
     * Метод при удачной инициализации плеера
     * */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Kept so that getPlayer, the click handler and the repeat logic can control playback
        // after initialization.
        this.player = player;

        // When wasRestored is true, no playlist is loaded and no listeners are attached here.
        if (!wasRestored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            // Starts with the whole id list at index 0, the starting video, which matches the
            // initial value of currentVideoPositionPlay.
            player.loadVideos(mListVideoId);
            player.setPlaylistEventListener(new YouTubePlayer.PlaylistEventListener() {
                @Override
                public void onPrevious() {
                    // These callbacks keep currentVideoPositionPlay in step with the player.
                    // Previous and next move it by one, and the end of the playlist resets it to
                    // 0.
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

                    // With repeat on, reloads the list at the current index from time 0, which
                    // replays the video that just ended. Example: a video ending at index 2 leads
                    // to loadVideos(list, 2, 0), which plays index 2 again.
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

    /**
     * При неудачной инициализации плеера
     * */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {

        // Recoverable errors show the library's dialog with RECOVERY_REQUEST, whose result comes
        // back through onActivityResult. Other errors are logged and shown as a long toast.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(getActivity(), RECOVERY_REQUEST).show();
        } else {
            String errorMessage = getActivity().getString(R.string.player_error);

            Log.e(TAG, errorReason.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the recovery request code triggers a retry, using the same API key as onCreateView.
        if (requestCode == RECOVERY_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getString(R.string.YOUTUBE_API_KEY), this);
        }
    }

    /**
     * Возврат объекта для воспроизведения если получится
     * */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // The provider is the YouTubePlayerView found in onCreateView, so a retry in
        // onActivityResult initializes that same view again.
        return youTubeView;
    }


}
