/*
 * Lists the videos recorded in the local Parse History store, ten per page with endless scrolling,
 * and opens the matching player when one is tapped. Entries with a YouTube id go to
 * YoutubePlayActivity with the id, title and banner, which that activity reads as its opening
 * video. Because no list is passed, that activity then fills its queue with related videos. Other
 * entries go to VimeoActivity with their Vimeo id. The adapter's loaded flag gates fetches, and
 * its page counter sets the offset.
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
import android.widget.AdapterView;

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

public class MyVideoFragment extends Fragment {
    private String TAG = MyVideoFragment.class.getSimpleName();
    private RecyclerView mListVideo;
    private Context mContext;
    private VideoRecyclerAdapter mVideoAdapter;

    private AdapterView.OnItemClickListener onClickListenerVideo = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Video video = mVideoAdapter.getItem(position);

            Intent intent;
            if (video.getYoutubeId() != null) {
                intent = new Intent(mContext, YoutubePlayActivity.class);
                intent.putExtra("YOUTUBE_ID", video.getYoutubeId());
            } else {
                intent = new Intent(mContext, VimeoActivity.class);
                intent.putExtra("VIMEO_ID", video.getVimeoId());
            }
            intent.putExtra("TITLE", video.getTitle());
            intent.putExtra("BANNER", video.getBanner());
            intent.putExtra("YOUTUBE_ID", video.getYoutubeId());
            startActivityForResult(intent, 1);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myvideo, container, false);
        mContext = getActivity();

        // A non-null youtubeId picks the YouTube player, and any entry without one is sent to the
        // Vimeo player.
        mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                Intent intent;
                if (item.getYoutubeId() != null) {
                    intent = new Intent(mContext, YoutubePlayActivity.class);
                    intent.putExtra("YOUTUBE_ID", item.getYoutubeId());
                } else {
                    intent = new Intent(mContext, VimeoActivity.class);
                    intent.putExtra("VIMEO_ID", item.getVimeoId());
                }
                intent.putExtra("TITLE", item.getTitle());
                // These keys match the extras YoutubePlayActivity reads for its opening video.
                intent.putExtra("BANNER", item.getBanner());

                startActivityForResult(intent, 1);
            }
        });

        mListVideo = (RecyclerView) rootView.findViewById(R.id.list_video);
        mListVideo.setAdapter(mVideoAdapter);

        int spanCount = mContext.getResources().getInteger(R.integer.xtwo_coloum_grid);

        // The decoration and the layout manager share the column count from the resource.
        mListVideo.addItemDecoration(new GridSpacingItemDecoration(spanCount, 20, true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        mListVideo.setLayoutManager(layoutManager);
        mListVideo.setAdapter(mVideoAdapter);

        mListVideo.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Page and count arguments are ignored; updateData reads the offset from the
                // adapter.
                updateData();
            }
        });

        updateData();
        return rootView;
    }

    /**
     * Pages through the History records that YoutubePlayActivity saves. Clearing the loaded flag
     * first keeps repeated scroll callbacks from starting overlapping fetches.
     */
    private void updateData() {
        if (mVideoAdapter.isLoaded()) {
            mVideoAdapter.setIsLoaded(false);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("History");
            // Reads pinned records from the device's local datastore rather than the server.
            query.fromLocalDatastore();
            query.setLimit(10);
            // A page value of 1 skips 10 records and returns the next ten.
            query.setSkip(mVideoAdapter.getPage() * 10);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> videos, ParseException e) {
                    if (e == null) {
                        for (ParseObject parseObject : videos) {
                            Video video = new Video();
                            // The Parse object id fills the videoId field for history entries.
                            video.setVideoId(parseObject.getObjectId());
                            video.setTitle(parseObject.getString("title"));
                            video.setBanner(parseObject.getString("banner"));
                            video.setYoutubeId(parseObject.getString("youtubeId"));
                            // Records saved by YoutubePlayActivity carry no vimeoId, so this is
                            // null for them, and their non-null youtubeId sends taps to the
                            // YouTube player.
                            video.setVimeoId(parseObject.getString("vimeoId"));
                            mVideoAdapter.addVideo(video);
                        }

                        // An empty page leaves the loaded flag cleared, so scrolling starts no
                        // further fetches.
                        if (videos.size() != 0) {
                            mVideoAdapter.notifyDataSetChanged();
                            mVideoAdapter.nextPage();
                            mVideoAdapter.setIsLoaded(true);
                        }
                    } else {
                        Log.e(TAG, "Error: " + e.getMessage(), e);
                    }
                }
            });
        }
    }
}
