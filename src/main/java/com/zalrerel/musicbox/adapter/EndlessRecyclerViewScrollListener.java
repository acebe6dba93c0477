package com.zalrerel.musicbox.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when a scroll down brings the grid near its last item, once for each item
 * count, so a page is asked for again only after the last one has added items.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private final GridLayoutManager mLayoutManager;
    private int mPage = 0;
    private int mRequestedCount = -1;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemsCount = mLayoutManager.getItemCount();
        int threshold = mLayoutManager.getSpanCount() * 2;
        if (dy > 0 && totalItemsCount != mRequestedCount
                && mLayoutManager.findLastVisibleItemPosition() + threshold >= totalItemsCount) {
            mRequestedCount = totalItemsCount;
            onLoadMore(++mPage, totalItemsCount);
        }
    }

    /**
     * @param page            how many times more was asked for, counting this one
     * @param totalItemsCount the items in the grid when it was asked
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
