/*
 * Shows a one-column list of videos beside a YouTube player and plays whichever item is tapped.
 * initParameter must run before onCreateView; it stores the player, the playlist of YouTube IDs
 * and any preloaded items. onCreateView builds the RecyclerView and adapter, then updateData
 * either fills the adapter from the preloaded parcelables or, when there are none, fetches related
 * videos from the YouTube search API through the shared request queue. Each video added to the
 * adapter also has its ID appended to mListVideoId, which is the list the player is asked to load
 * when an item is tapped.
 */
package com.zalrerel.musicbox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubePlayer;
import com.zalrerel.musicbox.R;
import com.zalrerel.musicbox.adapter.GridSpacingItemDecoration;
import com.zalrerel.musicbox.adapter.OnItemClickListener;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;
import com.zalrerel.musicbox.common.RequestQueueManager;
import com.zalrerel.musicbox.dto.Video;
import com.zalrerel.musicbox.dto.VideoParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeListVideoFragment extends Fragment {

    private final String TAG = "YoutubeListVideo";

    private ArrayList<VideoParcelable> mListVideoParcelable;
    private ArrayList<String> mListVideoId;
    private String mYoutubeVideoId;
    private VideoRecyclerAdapter mVideoAdapter;
    private RecyclerView mListVideo;
    protected  Context mContext;
    private Integer mCurrentVideoPositionPlay = 0;
    private YouTubePlayer mPlayer;
    private String urlYoutubeSearch = "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&key=";

    /**
     * A null listId becomes a new list seeded with youtubeId alone, so position 0 is the current
     * video. A null listVideoParcelable becomes an empty list, which later makes updateData run
     * the network search.
     */
    public void initParameter(YouTubePlayer player, ArrayList<String> listId, String youtubeId,
                              ArrayList<VideoParcelable> listVideoParcelable,
                              Integer currentVideoPositionPlay){
        mPlayer = player;
        mCurrentVideoPositionPlay = currentVideoPositionPlay;
        mYoutubeVideoId = youtubeId;
        if(listVideoParcelable == null){
            mListVideoParcelable = new ArrayList<VideoParcelable>();
        }else{
            mListVideoParcelable = listVideoParcelable;
        }
        if(listId == null) {
            mListVideoId = new ArrayList<String>();
            mListVideoId.add(mYoutubeVideoId);
        }else {
            mListVideoId = listId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_list_video, container, false);
        mContext = getActivity();

        mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                // The playlist position is the first index of the tapped ID in mListVideoId.
                // loadVideos then queues the whole ID list and starts at that entry, at time 0.
                mCurrentVideoPositionPlay = mListVideoId.indexOf(item.getYoutubeId());
                mPlayer.loadVideos(mListVideoId, mCurrentVideoPositionPlay, 0);
            }
        }, false);

        mListVideo = (RecyclerView) rootView.findViewById(R.id.list_video);
        mListVideo.setHasFixedSize(true);

        // spanCount is shared by the decoration and the layout manager so both agree on the column
        // count; 1 gives a single column.
        int spanCount = 1;
        int spacing = 10;
        boolean includeEdge = true;
        mListVideo.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, spanCount);
        mListVideo.setLayoutManager(layoutManager);
        mListVideo.setAdapter(mVideoAdapter);

        updateData();
        return rootView;
    }

    private void updateData(){
        Log.d(TAG, "run update data");
        // Each preloaded ID is appended after the IDs already passed in or seeded, so the player's
        // queue follows that order.
        for(VideoParcelable videoParcelable : mListVideoParcelable){
            Video video = new Video();
            video.setTitle(videoParcelable.getTitle());
            video.setBanner(videoParcelable.getBanner());
            video.setKeyword(videoParcelable.getKeyword());
            String youtubeId = videoParcelable.getYoutubeId();
            video.setYoutubeId(youtubeId);
            mListVideoId.add(youtubeId);
            mVideoAdapter.addVideo(video);
        }

        // With preloaded items the adapter is refreshed and marked loaded, and no request is sent.
        // Otherwise related videos are searched for.
        if(mListVideoParcelable.size() != 0){
            mVideoAdapter.notifyDataSetChanged();
            mVideoAdapter.nextPage();
            mVideoAdapter.setIsLoaded(true);
        }else{
            // The related-video search uses the ID at mCurrentVideoPositionPlay; for example, with
            // a null listId and position 0, that is the youtubeId given to initParameter.
            String searchUrl = urlYoutubeSearch + getString(R.string.YOUTUBE_API_KEY_HTTP) +
                    "&relatedToVideoId=" +
                    mListVideoId.get(mCurrentVideoPositionPlay);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, searchUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);

                        try {
                            // Each entry of "items" must have id.videoId, snippet.title,
                            // snippet.description and snippet.thumbnails.high.url. A missing key
                            // throws JSONException, which stops the loop, leaves earlier items in
                            // the adapter and skips the refresh below.
                            JSONObject jsonData = new JSONObject(response);
                            JSONArray dataArray = jsonData.getJSONArray("items");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                JSONObject id = item.getJSONObject("id");
                                JSONObject snippet = item.getJSONObject("snippet");
                                JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                String videoId = id.getString("videoId");

                                Video movieOutVO = new Video();
                                movieOutVO.setBanner(thumbnails.getJSONObject("high").getString("url"));
                                movieOutVO.setContent(snippet.getString("description"));
                                movieOutVO.setKeyword(snippet.getString("title"));
                                movieOutVO.setTitle(snippet.getString("title"));
                                // The same search ID is stored both as the video ID and as the
                                // YouTube ID, and the title doubles as the keyword.
                                movieOutVO.setVideoId(videoId);
                                movieOutVO.setYoutubeId(videoId);

                                mListVideoId.add(videoId);
                                mVideoAdapter.addVideo(movieOutVO);
                            }
                            // The adapter is refreshed only once, after every parsed item has been
                            // added.
                            mVideoAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged, so the list stays empty when the search fails.
                    Log.e(TAG, error.getMessage(), error);
                }
            });
            // The request runs asynchronously: this method returns before onResponse fills the
            // list.
            RequestQueueManager.getInstance(mContext).addToRequestQueue(stringRequest);
        }
    }
}
