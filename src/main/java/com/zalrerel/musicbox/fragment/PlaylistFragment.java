/*
 * Shows the app's Playlist records from the Parse backend as a paged grid, and opens
 * PlaylistActivity for the item the user taps. onCreateView builds the adapter, the grid and the
 * endless scroll listener, then calls updateData for the first page. Each later page is also
 * loaded through updateData, which the scroll listener calls. The adapter is the shared state: it
 * holds the loaded videos, the current page number and the loaded flag that gates every request.
 */
package com.zalrerel.musicbox.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerel.musicbox.PlaylistActivity;
import com.zalrerel.musicbox.R;
import com.zalrerel.musicbox.adapter.EndlessRecyclerViewScrollListener;
import com.zalrerel.musicbox.adapter.GridSpacingItemDecoration;
import com.zalrerel.musicbox.adapter.OnItemClickListener;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;
import com.zalrerel.musicbox.dto.Video;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class PlaylistFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);


        mContext = getActivity();

        // The click handler copies the tapped item's fields into extras. PLAYLIST_ID carries the
        // Parse object id, which updateData stored as the video id; it is not a YouTube id.
        mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                //open playlist screen
                Intent intent = new Intent(mContext, PlaylistActivity.class);


                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("BANNER", item.getBanner());
                intent.putExtra("YOUTUBE_ID", item.getYoutubeId());
                intent.putExtra("KEYWORD", item.getKeyword());
                intent.putExtra("PLAYLIST_ID", item.getVideoId());
                startActivityForResult(intent, 1);
            }
        });

        mListVideo = (RecyclerView) rootView.findViewById(R.id.list_video);
        mListVideo.setAdapter(mVideoAdapter);

        //make image gridview
        int numberOfColumns = mContext.getResources().getInteger(R.integer.xone_coloum_grid);
        // The same column count from the integer resource goes to this decoration and to the
        // GridLayoutManager below, so both follow one value.
        mListVideo.addItemDecoration(new GridSpacingItemDecoration(numberOfColumns, 10, true));

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        mListVideo.setLayoutManager(layoutManager);
        mListVideo.setAdapter(mVideoAdapter);
        // onLoadMore ignores the page and count it is given. Paging is tracked by the adapter, so
        // updateData works out the offset from getPage.
        mListVideo.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list

                updateData();

            }
        });

        // Requests the first page when the view is created. A query is only sent if the adapter's
        // loaded flag is already true at this point.
        updateData();


        return rootView;
    }

    /**
     * Set from getActivity in onCreateView and used by the click handler to build intents; it is
     * null until the view has been created.
     */
    private Context mContext;
    private RecyclerView mListVideo;
    private VideoRecyclerAdapter mVideoAdapter;


    private void updateData() {

        // The adapter's loaded flag stops overlapping requests. It is cleared before the query and
        // set again after a non-empty page or an error. After an empty page it stays false, so
        // later scrolls fetch nothing.
        if (mVideoAdapter.isLoaded()) {
            mVideoAdapter.setIsLoaded(false);

            // Fetches ten Playlist rows for this app's code, offset by the page count. At page 2
            // the skip is 20, so rows 21 to 30 come back.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Playlist");
            query.whereEqualTo("appCode", getString(R.string.app_code));
            query.setLimit(10);
            query.setSkip(mVideoAdapter.getPage() * 10);
            Log.i(TAG,"skip:" +  mVideoAdapter.getPage() * 10);
            // The callback runs after the background query finishes. Each returned row becomes a
            // Video and is appended to the adapter in the order returned.
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Retrieved " + scoreList.size() + " scores");

                        for (ParseObject doc : scoreList) {
                            Video video = new Video();
                            video.setVideoId(doc.getObjectId());
                            video.setTitle(doc.getString("title"));
                            video.setBanner(doc.getString("banner"));
                            video.setContent(doc.getString("content"));
                            video.setKeyword(doc.getString("keyword"));
                            video.setYoutubeId(doc.getString("youtubeId"));
                            mVideoAdapter.addVideo(video);
                        }

                        // nextPage runs only after a non-empty page, so the skip grows by ten
                        // exactly once for each page that arrives.
                        if (scoreList.size() != 0) {
                            //add new data
                            mVideoAdapter.notifyDataSetChanged();
                            mVideoAdapter.nextPage();
                            mVideoAdapter.setIsLoaded(true);

                        }


                    } else {
                        // On failure the page number is left unchanged, so the next scroll asks
                        // for the same offset again.
                        Log.e(TAG, "Error: " + e.getMessage(), e);
                        mVideoAdapter.setIsLoaded(true);
                    }
                }
            });

        }

    }

    /**
     * Log tag for this fragment's messages.
     */
    private String TAG = "PlaylistFragment";
}
