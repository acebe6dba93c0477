/*
 * Searches for videos matching a text query and shows them in a grid, one page of ten at a time.
 * Each page first queries the app's own Parse "Video" class. When Parse returns less than a full
 * page, YouTube Data API search and a Vimeo public search are also asked for more results. The
 * query comes from the launching extras, a new ACTION_SEARCH intent or a chosen suggestion.
 * handleIntent resets paging and increments searchNumber, and every callback drops its results if
 * searchNumber has moved on. The adapter holds both the page counter and the isLoaded flag that
 * gate updateData. mContext, suggestions and bindSearchView are inherited from BaseActivity.
 */
package com.zalrerel.musicbox;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalrerel.musicbox.adapter.GridSpacingItemDecoration;
import com.zalrerel.musicbox.adapter.OnItemClickListener;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;
import com.zalrerel.musicbox.common.RequestQueueManager;
import com.zalrerel.musicbox.dto.Video;
import com.zalrerel.musicbox.vimeo.Vimeo;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
	private SearchView searchView;
	private String query;

	private RecyclerView mListVideo;
	private VideoRecyclerAdapter mAdapter;

	private final String TAG = "SearchActivity";
	/**
	 * onCreate appends the API key and "&q=" to this URL, so the encoded query goes directly after
	 * it. maxResults=10 matches the Parse page size used in updateData.
	 */
	private String urlYoutubeSearch = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&type=video&maxResults=10&key=";
	/** The YouTube page to ask for next: "" for the first, null once YouTube has no more. */
	private String youtubePageToken = "";
	/** Counts the searches, so that a page that comes back for an earlier one is dropped. */
	private int searchNumber;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResourceId());
		// This has to run before the first updateData call, because every YouTube request URL
		// starts with this string.
		urlYoutubeSearch = urlYoutubeSearch + getString(R.string.YOUTUBE_API_KEY_HTTP) + "&q=";
		Bundle b = getIntent().getExtras();
		// query must not be null: saveToHistory and updateData both call toLowerCase on it.
		query = b.getString("query");
		setTitle(query);

		mListVideo = (RecyclerView) findViewById(R.id.list_video);
		mListVideo.setHasFixedSize(true);

		int spanCount = mContext.getResources().getInteger(R.integer.xone_coloum_grid);
		mListVideo.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, true));
		final GridLayoutManager layoutManager = new GridLayoutManager(mContext, spanCount);
		mListVideo.setLayoutManager(layoutManager);
		mAdapter = new VideoRecyclerAdapter(mContext, new OnItemClickListener() {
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
				intent.putExtra("BANNER", item.getBanner());

				SearchActivity.this.startActivityForResult(intent, 1);
			}
		});
		mListVideo.setAdapter(mAdapter);

		saveToHistory();
		updateData();
		AdView view = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest.Builder().build();
		view.loadAd(request);
	}

	/**
	 * Looks in the local datastore for a "HistorySearch" entry with the lower-cased query and pins
	 * a new one only when none exists. Searching "Rock" and then "rock" therefore leaves a single
	 * "rock" entry.
	 */
	private void saveToHistory () {
		ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("HistorySearch");
		parseQuery.fromLocalDatastore();
		parseQuery.whereEqualTo("query", query.toLowerCase());

		parseQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override public void done (List<ParseObject> scoreList, ParseException e) {
				if (e == null) {
					if (scoreList.size() == 0) {
						ParseObject doc = new ParseObject("HistorySearch");
						doc.put("query", query.toLowerCase());
						doc.pinInBackground();
					}
				} else {
					Log.d("score", "Error: " + e.getMessage());
				}
			}
		});
	}

	@Override protected void onNewIntent (Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent (Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			// searchView stays null until onCreateOptionsMenu has run. The search box and title
			// are updated only once both it and the query exist, but the reset and reload below
			// still happen.
			if (query != null && searchView != null) {
				searchView.setQuery(query, false);
				setTitle(query);
			}
			// Restart the results from the first page; a page still on its way for the old query
			// no longer blocks or fills them.
			mAdapter.setPage(0);
			youtubePageToken = "";
			searchNumber++;
			mAdapter.setIsLoaded(true);
			mAdapter.resetData();
			mAdapter.notifyDataSetChanged();
			updateData();
		}
	}

	@Override public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		// The returned view is kept so that handleIntent can write a new query into the search
		// box.
		searchView = bindSearchView(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				finish();
				break;
			default:
				break;
		}
		// Returns true for every item, so every selection counts as handled here.
		return true;
	}

	@Override public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public boolean onSearchRequested () {
		// Asks for the next page before the system search UI opens. If a page is still loading,
		// updateData does nothing.
		updateData();
		return super.onSearchRequested();
	}

	/**
	 * isLoaded lets only one page request run at a time. It is cleared before the query and set
	 * again once a page has been handled or has failed.
	 */
	protected void updateData () {
		if (mAdapter.isLoaded()) {
			mAdapter.setIsLoaded(false);
			ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Video");
			// A substring match of title against the lower-cased query, restricted to this app's
			// code and sorted by title so that skip-based paging stays stable.
			parseQuery.whereContains("title", query.toLowerCase());
			parseQuery.whereEqualTo("appCode", getString(R.string.app_code));
			parseQuery.orderByAscending("title");
			final int pageSize = 10;
			parseQuery.setLimit(pageSize);
			// Pages count from 0, so skip is page times 10. Page 2, for example, skips 20 rows and
			// returns rows 21 to 30.
			parseQuery.setSkip(mAdapter.getPage()*pageSize);
			// Captured for this request. Every callback below compares it with searchNumber and
			// returns if a newer search has started since.
			final int search = searchNumber;
			parseQuery.findInBackground(new FindCallback<ParseObject>() {
				@Override public void done (List<ParseObject> scoreList, ParseException e) {
					if (search != searchNumber) return;
					if (e == null) {
						Log.d("score", "Retrieved " + scoreList.size() + " scores");
						for (ParseObject doc : scoreList) {
							Video item = new Video();
							item.setBanner(doc.getString("banner"));
							item.setContent(doc.getString("content"));
							item.setKeyword(doc.getString("keyword"));
							item.setTitle(doc.getString("title"));
							item.setVideoId(doc.getObjectId());
							item.setYoutubeId(doc.getString("youtubeId"));
							item.setVimeoId(doc.getString("vimeoId"));
							mAdapter.addVideo(item);
						}
						if (scoreList.size() != 0) {
							mAdapter.notifyDataSetChanged();
						}
						// Fewer local results than a full page: also search YouTube and Vimeo
						if (scoreList.size() < pageSize) {
							// The first request sends an empty pageToken. Later requests send the
							// token saved from the previous YouTube response.
							StringRequest stringRequest = new StringRequest(Request.Method.GET, urlYoutubeSearch + URLEncoder.encode(query.toLowerCase()) + "&pageToken=" + youtubePageToken, new Response.Listener<String>() {
								@Override public void onResponse (String response) {
									if (search != searchNumber) return;
									Log.d(TAG, response);
									JSONArray items;
									try {
										JSONObject jObject  = new JSONObject(response);
										// When YouTube omits nextPageToken, the token becomes
										// null, and the check before queuing stops any further
										// YouTube requests for this search.
										youtubePageToken = jObject.optString("nextPageToken", null);
										items = jObject.getJSONArray("items");
										for (int i = 0; i < items.length(); i++) {
											JSONObject item = items.getJSONObject(i);
											JSONObject id = item.getJSONObject("id");
											JSONObject snippet = item.getJSONObject("snippet");
											JSONObject thumbnails = snippet.getJSONObject("thumbnails");
											String videoId = id.getString("videoId");
											Video movieOutVO = new Video();
											// A missing field throws out of the loop into the
											// catch below. That ends this page's YouTube items
											// there, keeping any already added.
											movieOutVO.setBanner(thumbnails.getJSONObject("high").getString("url"));
											movieOutVO.setContent(snippet.getString("description"));
											movieOutVO.setKeyword(snippet.getString("title"));
											movieOutVO.setTitle(snippet.getString("title"));
											movieOutVO.setVideoId(videoId);
											movieOutVO.setYoutubeId(videoId);
											mAdapter.addVideo(movieOutVO);
										}
										mAdapter.notifyDataSetChanged();

									} catch (JSONException jex) {
										Log.e(TAG, jex.getMessage(), jex);
									}
								}
							}, new Response.ErrorListener() {
								@Override public void onErrorResponse (VolleyError error) {
									Log.e(TAG, error.getMessage(), error);
								}
							});
							// The request is queued only while a page token remains; once YouTube
							// has no more pages, only Parse and Vimeo keep adding results.
							if (youtubePageToken != null) RequestQueueManager.getInstance(mContext).addToRequestQueue(stringRequest);
							mAdapter.notifyDataSetChanged();

							// Adapter pages count from 0 and the Vimeo page is one higher, so the
							// first search asks Vimeo for page 1.
							int pageVimeo = mAdapter.getPage() + 1;
							Response.Listener<String> resp = new Response.Listener<String>() {
								@Override public void onResponse (String response) {
									if (search != searchNumber) return;
									Log.d(TAG, response);
									try {
										JSONArray data;
										JSONObject jObject  = new JSONObject(response);
										data = jObject.getJSONArray("data");
										for (int i = 0; i < data.length(); i++) {
											JSONObject vimeoObject = data.getJSONObject(i);
											// Each Vimeo entry has its own try, so one malformed
											// entry is skipped and the rest of the page is kept.
											try {
												// Strips the "/videos/" prefix, so "/videos/123"
												// becomes "123" and is stored as the Vimeo id.
												String uri = vimeoObject.getString("uri").replace("/videos/", "");
												Log.d(TAG, uri);
												String name = vimeoObject.getString("name");
												String description = vimeoObject.getString("description");
												JSONArray arrayBanner = vimeoObject.getJSONObject("pictures").getJSONArray("sizes");
												// Takes the last entry of pictures.sizes. An empty
												// sizes array makes getJSONObject(-1) throw, and
												// that entry is skipped.
												String banner = (arrayBanner.getJSONObject(arrayBanner.length() - 1)).getString("link");

												Video item = new Video();
												item.setTitle(name);
												item.setBanner(banner);
												item.setContent(description);
												item.setKeyword(name);
												item.setVimeoId(uri);
												mAdapter.addVideo(item);
											} catch (JSONException jex) {
												Log.e(TAG, jex.getMessage(), jex);
											}
										}
										if (data.length() != 0) {
											mAdapter.notifyDataSetChanged();
										}

									} catch (Exception ex) {
										Log.e(TAG, ex.getMessage(), ex);
									}
								}
							};
							// resp receives the raw response text, which the listener above
							// parses.
							Vimeo vimeo = new Vimeo("YOUR_VIMEO_ACCESS_TOKEN", mContext, resp);
							try {
								vimeo.searchPublicVideos(URLEncoder.encode(query.toLowerCase()), String.valueOf(pageVimeo), "10");
							} catch (IOException ioe) {
								Log.e(TAG, ioe.getMessage(), ioe);
							}
						}
						// The page advances and the gate reopens as soon as the Parse page has
						// been handled, without waiting for YouTube or Vimeo. The next page can
						// therefore start while those responses are still pending.
						mAdapter.nextPage();
						mAdapter.setIsLoaded(true);
					} else {
						Log.d("score", "Error: " + e.getMessage());
						// On a Parse error the page number is left unchanged, so the next call
						// asks for the same page again.
						mAdapter.setIsLoaded(true);
					}
				}
			});
		}
	}

	@Override public void onBackPressed () {
		// Closes the screen directly instead of running the default back handling.
		finish();
	}

	@Override protected int getLayoutResourceId() {
		return R.layout.activity_search;
	}

	/**
	 * The chosen suggestion replaces the query and is searched as a new ACTION_SEARCH intent, so
	 * the results reset and reload for it.
	 */
	@Override protected void suggestionSelect (int position) {
		query = suggestions.get(position);
		handleIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}
}
