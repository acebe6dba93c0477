/*
 * Shows the app's Video records from the Parse backend as a paged grid and opens a player for the
 * tapped item. It picks the YouTube screen when the record has a YouTube id and the Vimeo screen
 * otherwise. onCreateView wires up the adapter, the grid and the endless scroll listener, then
 * requests the first page. Every later load, triggered by scrolling, goes through updateData. The
 * paging position and the guard against overlapping requests both live in the adapter, shared by
 * the first load and every later one.
 */
package com.zalrerel.musicbox.fragment;

import android.annotation.TargetApi;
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

import com.zalrerel.musicbox.R;
import com.zalrerel.musicbox.VimeoActivity;
import com.zalrerel.musicbox.YoutubePlayActivity;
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

public class TrendingFragment extends Fragment {


    /**
     * Inflates the trending layout and connects the adapter, layout manager and scroll listener
     * before the first data request is made.
     */
    @TargetApi(21)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trending, container, false);


        mContext = getActivity();

        mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                //open video play screen (youtube or vimeo)
                Intent intent;


                // A non-null YouTube id always wins, even when the record also has a Vimeo id.
                // Items without one go to VimeoActivity with whatever getVimeoId holds.
                if (item.getYoutubeId() != null) {
                    intent = new Intent(mContext, YoutubePlayActivity.class);
                    intent.putExtra("YOUTUBE_ID", item.getYoutubeId());
                } else {
                    intent = new Intent(mContext, VimeoActivity.class);
                    intent.putExtra("VIMEO_ID", item.getVimeoId());
                }

                // Title and banner are added for both targets, after the id extra chosen above.
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("BANNER", item.getBanner());
                startActivityForResult(intent, 1);
            }
        });


        mListVideo = (RecyclerView) rootView.findViewById(R.id.list_video);
        //make image gridview
        int numberOfColumns = mContext.getResources().getInteger(R.integer.xtwo_coloum_grid);
        // The column count read from the resource is passed both to this spacing decoration and to
        // the GridLayoutManager below.
        mListVideo.addItemDecoration(new GridSpacingItemDecoration(numberOfColumns, 20, true));


        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        mListVideo.setLayoutManager(layoutManager);
        mListVideo.setAdapter(mVideoAdapter);

        // The page and count passed to onLoadMore go unused. updateData takes the offset from the
        // adapter's page number instead.
        mListVideo.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list

                updateData();

            }
        });

        // First page request. It only runs if the adapter's loaded flag is true when the view is
        // created.
        updateData();


        return rootView;
    }

    /**
     * Activity context captured in onCreateView, used for the adapter and for building the play
     * intents.
     */
    private Context mContext;

    private void updateData() {

        // The loaded flag blocks a second request while one is running. It is set again after a
        // non-empty page or an error, so after an empty page scrolling requests nothing more.
        if (mVideoAdapter.isLoaded()) {
            mVideoAdapter.setIsLoaded(false);

            // Asks Parse for ten Video rows with this app's code, skipping ten for each page
            // already received. At page 3 the skip is 30.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Video");
            query.whereEqualTo("appCode", getString(R.string.app_code));
            query.setLimit(10);
            query.setSkip(mVideoAdapter.getPage() * 10);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {
                        // Each row becomes a Video appended to the adapter in the order returned.
                        // Unlike the playlist screen, this also copies the vimeoId column, which
                        // the click handler reads when there is no YouTube id.
                        for (ParseObject doc : scoreList) {
                            Video video = new Video();
                            video.setVideoId(doc.getObjectId());
                            video.setTitle(doc.getString("title"));
                            video.setBanner(doc.getString("banner"));
                            video.setContent(doc.getString("content"));
                            video.setKeyword(doc.getString("keyword"));
                            video.setYoutubeId(doc.getString("youtubeId"));
                            video.setVimeoId(doc.getString("vimeoId"));
                            mVideoAdapter.addVideo(video);
                        }

                        // nextPage and the flag reset only follow a non-empty page, so the offset
                        // advances once for each page that actually arrived.
                        if (scoreList.size() != 0) {
                            //add new data
                            mVideoAdapter.notifyDataSetChanged();
                            mVideoAdapter.nextPage();
                            mVideoAdapter.setIsLoaded(true);
                        }

                    } else {
                        // The page number is left as it was, so the next scroll repeats the same
                        // offset.
                        Log.e(TAG, "Error: " + e.getMessage(), e);
                        mVideoAdapter.setIsLoaded(true);
                    }
                }
            });

        }

    }
    private String TAG = "TrendingFragment";

    private RecyclerView mListVideo;
    private VideoRecyclerAdapter mVideoAdapter;
}
