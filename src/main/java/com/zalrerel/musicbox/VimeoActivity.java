/*
 * Reads the Vimeo id, title and banner from the starting intent's extras and shows Vimeo's player
 * page for that id in a WebView that fills the activity. The id is then recorded in the local
 * History class. That write is asynchronous: a local-datastore find by vimeoId decides whether to
 * update the record it found or create a new one, and the callback pins the result.
 */
package com.zalrerel.musicbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Plays the Vimeo video VIMEO_ID in Vimeo's player page and records it in the local history that
 * MyVideoFragment lists.
 */
public class VimeoActivity extends AppCompatActivity {
    private static final String TAG = "VimeoActivity";
    private static final String PLAYER_URL = "https://player.vimeo.com/video/";

    private String mVimeoId;
    private String mTitle;
    private String mBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read without a check, so the activity expects to be started with an
        // extras bundle; a missing key leaves its field null.
        Bundle b = getIntent().getExtras();
        mVimeoId = b.getString("VIMEO_ID");
        mTitle = b.getString("TITLE");
        mBanner = b.getString("BANNER");
        setTitle(mTitle);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // The page address is PLAYER_URL with the id appended, so id 42 loads PLAYER_URL + "42".
        webView.loadUrl(PLAYER_URL + mVimeoId);

        saveToHistory();
    }

    /**
     * As in YoutubePlayActivity: an existing record for this id is pinned again, otherwise a new
     * one is pinned.
     */
    private void saveToHistory() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("History");
        query.fromLocalDatastore();
        query.whereEqualTo("vimeoId", mVimeoId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> history, ParseException e) {
                if (e != null) {
                    Log.e(TAG, "Error: " + e.getMessage(), e);
                    return;
                }
                // Only the first match is updated and any others are left as they are. An empty
                // result creates a new History object, and the fields below are set the same way
                // in both cases.
                ParseObject doc = history.isEmpty() ? new ParseObject("History") : history.get(0);
                doc.put("banner", mBanner);
                doc.put("title", mTitle);
                doc.put("vimeoId", mVimeoId);
                doc.pinInBackground();
            }
        });
    }
}
