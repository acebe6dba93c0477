/*
 * Shows one playlist and the videos in it, taken from the Parse backend. The playlist id, banner
 * URL and title come from the launching intent's extras. onCreate sets up the toolbar, banner
 * image, video grid and play-all button, then calls updateData. updateData first fetches the
 * Playlist object by id and then follows its "videos" relation. Each video it fetches goes into
 * the adapter for display and into mListVideoParcelable, the list that every player started from
 * here receives as "LIST_VIDEO".
 */
package com.zalrerel.musicbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalrerel.musicbox.adapter.GridSpacingItemDecoration;
import com.zalrerel.musicbox.adapter.OnItemClickListener;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;
import com.zalrerel.musicbox.common.RequestQueueManager;
import com.zalrerel.musicbox.dto.Video;
import com.zalrerel.musicbox.dto.VideoParcelable;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.List;

public class PlaylistActivity extends AppCompatActivity {
	private String TAG = "TrendingFragment";
	private VideoRecyclerAdapter mVideoAdapter;
	private RecyclerView mListVideo;
	private Context mContext;
	private String mPlaylistId;
	private String mBanner;
	private String mTitle;
	/**
	 * Filled by updateData in the order the relation query returns its videos, and read by both
	 * click handlers at click time. A tap before the query finishes passes only the entries added
	 * so far, which may be none.
	 */
	private ArrayList<VideoParcelable> mListVideoParcelable = new ArrayList<VideoParcelable>();

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_playlist);
		// The launching intent must carry extras: getExtras returns null when there are none, and
		// the getString calls below would then throw.
		Bundle b = getIntent().getExtras();
		mPlaylistId = b.getString("PLAYLIST_ID");
		mBanner = b.getString("BANNER");
		mTitle = b.getString("TITLE");

		Toolbar toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
		toolbar.setTitle(mTitle);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		NetworkImageView mThumb = (NetworkImageView) findViewById(R.id.video_thumb);
		mThumb.setDefaultImageResId(R.drawable.default_playlist_avatar_thumb);
		mThumb.setErrorImageResId(R.drawable.default_playlist_avatar_thumb);
		// The same default drawable is set for both the loading state and a failed load, so a
		// missing or broken banner shows the placeholder.
		mThumb.setImageUrl(mBanner, RequestQueueManager.getInstance(mContext).getImageLoader());

		mVideoAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
			@Override public void onItemClick(Video item) {
				Intent intent;
				// A YouTube id takes priority; any item without one is sent to the Vimeo player
				// with its vimeoId. For example, an item with youtubeId null and a vimeoId set
				// opens VimeoActivity.
				if (item.getYoutubeId() != null) {
					intent = new Intent(mContext, YoutubePlayActivity.class);
					intent.putExtra("YOUTUBE_ID", item.getYoutubeId());
				} else {
					intent = new Intent(mContext, VimeoActivity.class);
					intent.putExtra("VIMEO_ID", item.getVimeoId());
				}

				// The whole playlist travels with the chosen video, alongside that video's own id,
				// title and banner.
				intent.putParcelableArrayListExtra("LIST_VIDEO", mListVideoParcelable);
				intent.putExtra("TITLE", item.getTitle());
				intent.putExtra("BANNER", item.getBanner());
				PlaylistActivity.this.startActivityForResult(intent, 1);
			}
		});
		mListVideo = (RecyclerView) findViewById(R.id.scrollableview);
		mListVideo.setHasFixedSize(true);
		int spanCount = getResources().getInteger(R.integer.xtwo_coloum_grid);
		mListVideo.addItemDecoration(new GridSpacingItemDecoration(spanCount, 20, true));
		final GridLayoutManager layoutManager = new GridLayoutManager(mContext, spanCount);
		mListVideo.setLayoutManager(layoutManager);
		mListVideo.setAdapter(mVideoAdapter);

		FloatingActionButton btnPlayAll = (FloatingActionButton) findViewById(R.id.play_all);
		btnPlayAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick (View v) {
				// Play all starts the YouTube player with only the list and no YOUTUBE_ID. The
				// list entries hold the YouTube id but no Vimeo id.
				Intent intent = new Intent(mContext, YoutubePlayActivity.class);
				intent.putParcelableArrayListExtra("LIST_VIDEO", mListVideoParcelable);
				PlaylistActivity.this.startActivityForResult(intent, 1);
			}
		});
		AdView view = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest.Builder().build();
		view.loadAd(request);
		updateData();
	}

	/**
	 * Runs two chained background queries: the playlist lookup and then its related videos. The
	 * second query runs only if the first succeeds, and any error is only logged, so the grid
	 * stays empty.
	 */
	private void updateData () {
		Log.i(TAG, "run update data");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Playlist");
		query.getInBackground(mPlaylistId, new GetCallback<ParseObject>() {
			public void done (ParseObject playlist, ParseException e) {
				if (e == null) {
					ParseRelation<ParseObject> relation = playlist.getRelation("videos");
					// The relation query sets no order or limit here, so the videos arrive in
					// whatever order Parse returns them.
					ParseQuery<ParseObject> query2 = relation.getQuery();
					query2.findInBackground(new FindCallback<ParseObject>() {
						@Override public void done (List<ParseObject> scoreList, ParseException e) {
							if (e != null) {
								Log.e(TAG, e.getMessage(), e);
							} else {
								for (ParseObject doc : scoreList) {
									Video item = new Video();
									item.setVideoId(doc.getObjectId());
									String title = doc.getString("title");
									item.setTitle(title);
									String banner = doc.getString("banner");
									item.setBanner(banner);
									item.setContent(doc.getString("content"));
									String keyword = doc.getString("keyword");
									item.setKeyword(keyword);
									String youtubeId = doc.getString("youtubeId");
									item.setYoutubeId(youtubeId);
									item.setVimeoId(doc.getString("vimeoId"));
									// Items are added one at a time, and the adapter is refreshed
									// once after the loop rather than for each item.
									mVideoAdapter.addVideo(item);

									// Only title, keyword, youtubeId and banner are carried into
									// the parcelable copy handed to the players.
									VideoParcelable videoParcelable = new VideoParcelable(title, keyword, youtubeId, banner);
									mListVideoParcelable.add(videoParcelable);
								}

								// When the playlist has no videos, nothing was added, so the
								// refresh is skipped.
								if (scoreList.size() != 0) {
									mVideoAdapter.notifyDataSetChanged();
								}
							}
						}
					});
				} else {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
}
