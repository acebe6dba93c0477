/*
 * Shows tags from the remote Parse Tag class as a grid that loads more as the user scrolls, and
 * opens a search for a tag's keyword when it is tapped. updateData fetches pages of ten tags
 * filtered by this app's code, using the adapter's page counter as the offset and its loaded flag
 * to allow one fetch at a time. onCreateView calls it once, and the endless scroll listener calls
 * it again near the end of the list.
 */
package com.zalrerel.musicbox.fragment;

import android.app.SearchManager;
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
import com.zalrerel.musicbox.SearchActivity;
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

public class HotTagFragment extends Fragment {
    private String TAG = HotTagFragment.class.getSimpleName();
    private RecyclerView mListTag;
    private Context mContext;
    private VideoRecyclerAdapter mTagAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tag, container, false);
        mContext = getActivity();

        // A tap hands the tag's keyword to SearchActivity as a standard ACTION_SEARCH intent with
        // SearchManager.QUERY, the form a searchable activity reads.
        mTagAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(Video item) {
                String query = item.getKeyword();
                Intent intentSearch = new Intent(mContext, SearchActivity.class);
                intentSearch.putExtra(SearchManager.QUERY, query);
                intentSearch.setAction(Intent.ACTION_SEARCH);
                startActivity(intentSearch);
            }
        });

        mListTag = (RecyclerView) rootView.findViewById(R.id.list_tag);

        mListTag.setAdapter(mTagAdapter);

        // Column count comes from an integer resource, so it can vary by screen configuration; the
        // decoration and the layout manager share it.
        int spanCount = mContext.getResources().getInteger(R.integer.xtwo_coloum_grid);

        mListTag.addItemDecoration(new GridSpacingItemDecoration(spanCount, 20, true));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        mListTag.setLayoutManager(layoutManager);
        mListTag.setAdapter(mTagAdapter);

        // The listener's page and count arguments are ignored, and the adapter's own page counter
        // decides the offset.
        mListTag.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                updateData();
            }
        });

        updateData();
        return rootView;
    }

    private void updateData() {
        // isLoaded doubles as an in-flight guard. It is cleared before the query, so scroll
        // callbacks cannot start a second fetch, and set again when a page arrives or fails. An
        // empty page leaves it false, which ends paging.
        if (mTagAdapter.isLoaded()) {
            mTagAdapter.setIsLoaded(false);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Tag");
            // Only tags whose appCode matches this app's string resource are returned.
            query.whereEqualTo("appCode", getString(R.string.app_code));
            query.setLimit(10);
            // Offset is whole pages of ten: with a page value of 2 the query skips 20 rows and
            // returns rows 21 to 30.
            query.setSkip(mTagAdapter.getPage() * 10);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> videos, ParseException e) {
                    if (e == null) {
                        for (ParseObject parseObject : videos) {
                            Video tag = new Video();
                            tag.setTitle(parseObject.getString("title"));
                            tag.setKeyword(parseObject.getString("keyword"));
                            tag.setBanner(parseObject.getString("banner"));
                            mTagAdapter.addVideo(tag);
                        }

                        // Only a non-empty page advances the page counter and reopens loading.
                        if (videos.size() != 0) {
                            mTagAdapter.notifyDataSetChanged();
                            mTagAdapter.nextPage();
                            mTagAdapter.setIsLoaded(true);
                        }
                    } else {
                        Log.e(TAG, "Error: " + e.getMessage(), e);
                        // Setting the flag again after an error lets the next scroll retry the
                        // same page.
                        mTagAdapter.setIsLoaded(true);
                    }
                }
            });
        }
    }
}
