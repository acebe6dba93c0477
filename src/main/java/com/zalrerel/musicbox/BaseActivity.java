package com.zalrerel.musicbox;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity with the search box: a submitted query opens SearchActivity, and the past queries
 * that SearchActivity keeps in the local "HistorySearch" records are offered as suggestions.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    protected Context mContext;
    /**
     * The suggestions on show, in the order of the search box's suggestion list.
     */
    protected List<String> suggestions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    protected abstract int getLayoutResourceId();

    /**
     * Binds the SearchView of the menu_search item inflated into the given menu and returns it.
     */
    protected SearchView bindSearchView(Menu menu) {
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSuggestionsAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{"query"}, new int[]{android.R.id.text1}, 0));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                showSuggestions(searchView, newText);
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                suggestionSelect(position);
                return true;
            }
        });
        return searchView;
    }

    /**
     * Past queries are stored lowercased, so the typed text is lowercased before matching.
     */
    private void showSuggestions(final SearchView searchView, String text) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("HistorySearch");
        query.fromLocalDatastore();
        query.whereContains("query", text.toLowerCase());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> history, ParseException e) {
                if (e != null) {
                    Log.e(TAG, "Error: " + e.getMessage(), e);
                    return;
                }
                suggestions.clear();
                MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "query"});
                for (ParseObject doc : history) {
                    cursor.addRow(new Object[]{suggestions.size(), doc.getString("query")});
                    suggestions.add(doc.getString("query"));
                }
                searchView.getSuggestionsAdapter().changeCursor(cursor);
            }
        });
    }

    protected void search(String query) {
        Intent intent = new Intent(mContext, SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        startActivity(intent);
    }

    /**
     * Runs when a suggestion is picked: by default it searches that suggestion.
     */
    protected void suggestionSelect(int position) {
        search(suggestions.get(position));
    }
}
