package com.zalrerel.musicbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zalrerel.musicbox.R;
import com.zalrerel.musicbox.common.RequestQueueManager;
import com.zalrerel.musicbox.dto.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each Video's banner and title and hands a tapped item to the listener. It also keeps the
 * paging state of the screen that fills it: the page to load next, and whether the last load has
 * finished.
 */
public class VideoRecyclerAdapter extends RecyclerView.Adapter<VideoRecyclerAdapter.ViewHolder> {
    private final Context mContext;
    private final OnItemClickListener mListener;
    private final boolean mIsGrid;
    private final List<Video> mVideos = new ArrayList<>();
    private boolean mIsLoaded = true;
    private int mPage = 0;

    public VideoRecyclerAdapter(Context context, OnItemClickListener listener) {
        this(context, listener, true);
    }

    /**
     * @param isGrid true for a grid cell with the banner above the title, false for a one-column
     *               row with the banner beside it.
     */
    public VideoRecyclerAdapter(Context context, OnItemClickListener listener, boolean isGrid) {
        mContext = context;
        mListener = listener;
        mIsGrid = isGrid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = mIsGrid ? R.layout.item_video : R.layout.item_video_row;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Video video = mVideos.get(position);
        holder.title.setText(video.getTitle());
        holder.banner.setImageUrl(video.getBanner(), RequestQueueManager.getInstance(mContext).getImageLoader());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    public void addVideo(Video video) {
        mVideos.add(video);
    }

    public Video getItem(int position) {
        return mVideos.get(position);
    }

    /**
     * Removes every item, for a new search.
     */
    public void resetData() {
        mVideos.clear();
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        mIsLoaded = isLoaded;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public void nextPage() {
        mPage++;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final NetworkImageView banner;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            banner = (NetworkImageView) itemView.findViewById(R.id.video_banner);
            banner.setDefaultImageResId(R.drawable.default_playlist_avatar_thumb);
            banner.setErrorImageResId(R.drawable.default_playlist_avatar_thumb);
            title = (TextView) itemView.findViewById(R.id.video_title);
        }
    }
}
