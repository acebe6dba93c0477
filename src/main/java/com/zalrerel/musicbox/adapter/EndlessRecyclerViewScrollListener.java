package com.zalrerel.musicbox.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore whenever a scroll down brings the grid near its last item; the caller's own
 * loaded flag keeps a second request from starting while one runs, and lets a failed page be
 * asked for again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private final GridLayoutManager mLayoutManager;
    private int mPage = 0;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemsCount = mLayoutManager.getItemCount();
        int threshold = mLayoutManager.getSpanCount() * 2;
        if (dy > 0 && mLayoutManager.findLastVisibleItemPosition() + threshold >= totalItemsCount) {
            onLoadMore(++mPage, totalItemsCount);
        }
    }

    /**
     * @param page            how many times more was asked for, counting this one
     * @param totalItemsCount the items in the grid when it was asked
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
