/*
 * Drives the launcher, playlist, player and settings screens end to end under Robolectric, against
 * the Parse Server rows each test creates. The tests check these behaviours. Trending shows ten
 * rows and then an eleventh after a scroll. A page the server refused is asked for again once
 * finds are allowed. Tags, playlists and My videos each start the right activity with the right
 * extras. Settings store the repeat switch and clear both histories only after the user confirms.
 */
package com.zalrerel.musicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Switch;

import com.parse.ParseObject;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;
import com.zalrerel.musicbox.fragment.HotTagFragment;
import com.zalrerel.musicbox.fragment.MyVideoFragment;
import com.zalrerel.musicbox.fragment.PlaylistFragment;
import com.zalrerel.musicbox.fragment.TrendingFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {

    private static MainActivity main(int tab) {
        // setup() takes the activity through create, start, resume and visible. Selecting the tab
        // and idling then lets the pager attach that tab's fragment so that list() can find it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        idle();
        return activity;
    }

    /** Taps the first item that has (or lacks) a Vimeo id and returns the intent it started. */
    private static Intent tapFirst(MainActivity activity, RecyclerView list, boolean vimeo) {
        // Walks from position 0 to the first item whose Vimeo id is non-null when vimeo is true,
        // or null when it is false. If no item matches, getItem runs past the end and throws.
        VideoRecyclerAdapter adapter = adapter(list);
        int position = 0;
        while ((adapter.getItem(position).getVimeoId() != null) != vimeo) {
            position++;
        }
        tap(list, position);
        // getNextStartedActivity returns and removes the oldest recorded intent, so each tap's
        // intent is read in turn.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void trendingPagesByTenAndOpensTheRightPlayer() throws Exception {
        // There are ten YouTube rows and one Vimeo row. The test expects ten on the first load and
        // the eleventh only after scrolling.
        for (int i = 0; i < 10; i++) {
            create("Video", video("song " + i, "y" + i, null));
        }
        create("Video", video("vimeo song", null, "42"));
        MainActivity activity = main(0);
        final RecyclerView trending = list(activity, TrendingFragment.class, R.id.list_video);
        waitUntil(() -> trending.getAdapter().getItemCount() == 10);

        // A 10000-pixel downward scroll reaches the end, so the scroll listener asks for the next
        // page. The HashSet check then shows that no title appeared twice across the two pages.
        trending.scrollBy(0, 10000);
        waitUntil(() -> trending.getAdapter().getItemCount() == 11);
        assertEquals(11, new HashSet<>(titles(trending)).size());

        Intent vimeo = tapFirst(activity, trending, true);
        assertEquals(VimeoActivity.class.getName(), vimeo.getComponent().getClassName());
        assertEquals("42", vimeo.getStringExtra("VIMEO_ID"));
        Intent youtube = tapFirst(activity, trending, false);
        assertEquals(YoutubePlayActivity.class.getName(), youtube.getComponent().getClassName());
        // Only the YouTube rows have ids starting with y, so this confirms a YouTube row was
        // opened rather than the Vimeo one.
        assertTrue(youtube.getStringExtra("YOUTUBE_ID").startsWith("y"));
    }

    /** Scrolls to the end while the server refuses className's finds, then again once it allows them. */
    private static void scrollPastAFailedPage(final RecyclerView list, String className, final int count) throws Exception {
        // With find refused, the scroll starts a load whose loaded flag is already false when
        // scrollBy returns. The flag turning true again shows that the failed request released it.
        refuseFind(className, true);
        try {
            list.scrollBy(0, 10000);
            assertFalse(adapter(list).isLoaded());
            waitUntil(() -> adapter(list).isLoaded());
        } finally {
            // Permission is restored in finally so that a failed assertion does not leave the
            // class unreadable for the later steps.
            refuseFind(className, false);
        }
        // Scrolling up a little first leaves room to move down again.
        // EndlessRecyclerViewScrollListener calls onLoadMore only when dy is positive, and a
        // further scroll at the very end would move nothing.
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        waitUntil(() -> list.getAdapter().getItemCount() == count);
    }

    @Test
    public void trendingAndPlaylistsAskAgainForAPageThatFailed() throws Exception {
        // Eleven rows of each class: the first page shows ten, and the eleventh arrives only
        // through the retried page.
        for (int i = 0; i < 11; i++) {
            create("Video", video("song " + i, "y" + i, null));
            create("Playlist", new JSONObject().put("title", "mix " + i).put("appCode", "musicbox"));
        }
        MainActivity activity = main(0);
        final RecyclerView trending = list(activity, TrendingFragment.class, R.id.list_video);
        waitUntil(() -> trending.getAdapter().getItemCount() == 10);
        scrollPastAFailedPage(trending, "Video", 11);

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        final RecyclerView playlists = list(activity, PlaylistFragment.class, R.id.list_video);
        // Switching to tab 2 and idling creates the PlaylistFragment, whose first page loads
        // separately from Trending's.
        waitUntil(() -> playlists.getAdapter().getItemCount() == 10);
        scrollPastAFailedPage(playlists, "Playlist", 11);
    }

    @Test
    public void hotTagSearchesItsKeyword() throws Exception {
        // The title and keyword differ, so the assertion below shows that the intent's query is
        // the keyword and not the title.
        create("Tag", new JSONObject().put("title", "Rock").put("keyword", "rock").put("appCode", "musicbox"));
        MainActivity activity = main(1);
        final RecyclerView tags = list(activity, HotTagFragment.class, R.id.list_tag);
        waitUntil(() -> tags.getAdapter().getItemCount() == 1);

        tap(tags, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("rock", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void playlistOpensItsScreenWhichPlaysItsVideos() throws Exception {
        JSONArray videos = new JSONArray();
        for (String youtubeId : new String[]{"ya", "yb"}) {
            String id = create("Video", video("song " + youtubeId, youtubeId, null));
            // These are Parse REST pointers, with __type Pointer, a className and an objectId. The
            // playlist's videos relation is filled from them with the AddRelation op.
            videos.put(new JSONObject().put("__type", "Pointer").put("className", "Video").put("objectId", id));
        }
        create("Playlist", new JSONObject().put("title", "Mix").put("appCode", "musicbox")
                .put("videos", new JSONObject().put("__op", "AddRelation").put("objects", videos)));
        MainActivity activity = main(2);
        final RecyclerView playlists = list(activity, PlaylistFragment.class, R.id.list_video);
        waitUntil(() -> playlists.getAdapter().getItemCount() == 1);
        tap(playlists, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), open.getComponent().getClassName());

        // Robolectric records started activities without launching them, so the recorded intent is
        // fed into a PlaylistActivity built here.
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, open).setup().get();
        assertEquals("Mix", ((Toolbar) playlist.findViewById(R.id.anim_toolbar)).getTitle());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(playlist));
        assertNotNull(((ImageView) playlist.findViewById(R.id.video_thumb)).getDrawable());
        final RecyclerView grid = (RecyclerView) playlist.findViewById(R.id.scrollableview);
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        tap(grid, 1);
        Intent play = shadowOf(playlist).getNextStartedActivity();
        // Tapping the second video passes that video's YouTube id along with LIST_VIDEO holding
        // both videos of the playlist.
        assertEquals(adapter(grid).getItem(1).getYoutubeId(), play.getStringExtra("YOUTUBE_ID"));
        assertEquals(2, play.getParcelableArrayListExtra("LIST_VIDEO").size());

        // Play all starts the player with no YOUTUBE_ID and the same two-item list.
        playlist.findViewById(R.id.play_all).performClick();
        Intent playAll = shadowOf(playlist).getNextStartedActivity();
        assertEquals(YoutubePlayActivity.class.getName(), playAll.getComponent().getClassName());
        assertNull(playAll.getStringExtra("YOUTUBE_ID"));
        assertEquals(2, playAll.getParcelableArrayListExtra("LIST_VIDEO").size());
    }

    @Test
    public void myVideosListsWhatThePlayersPlayedAndPlaysItAgain() throws Exception {
        // Starting each player sets off its history write; the wait below covers the background
        // find and pin.
        Robolectric.buildActivity(YoutubePlayActivity.class, new Intent().putExtra("YOUTUBE_ID", "y1")
                .putExtra("TITLE", "watched").putExtra("BANNER", "http://localhost/y1.jpg")).setup();
        Robolectric.buildActivity(VimeoActivity.class, new Intent().putExtra("VIMEO_ID", "42")
                .putExtra("TITLE", "watched on vimeo").putExtra("BANNER", "http://localhost/42.jpg")).setup();
        // Two records are expected because the ids differ, one YouTube and one Vimeo.
        waitUntil(() -> local("History").size() == 2);

        MainActivity activity = main(3);
        final RecyclerView mine = list(activity, MyVideoFragment.class, R.id.list_video);
        waitUntil(() -> mine.getAdapter().getItemCount() == 2);
        Intent vimeo = tapFirst(activity, mine, true);
        assertEquals(VimeoActivity.class.getName(), vimeo.getComponent().getClassName());
        assertEquals("42", vimeo.getStringExtra("VIMEO_ID"));
        Intent youtube = tapFirst(activity, mine, false);
        assertEquals("y1", youtube.getStringExtra("YOUTUBE_ID"));
        assertEquals("watched", youtube.getStringExtra("TITLE"));
    }

    @Test
    public void settingsKeepRepeatAndClearHistoryAfterConfirming() throws Exception {
        ParseObject watched = new ParseObject("History");
        watched.put("youtubeId", "y1");
        // pin() stores the object in the local datastore synchronously, so both kinds of history
        // exist before SettingActivity starts.
        watched.pin();
        ParseObject searched = new ParseObject("HistorySearch");
        searched.put("query", "rock");
        searched.pin();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        Switch repeat = (Switch) settings.findViewById(R.id.is_repeat);
        assertFalse(repeat.isChecked());
        repeat.setChecked(true);
        // Checking the switch writes true to the silentMode key in SettingActivity.PREFS_NAME;
        // that is the key the repeat switch is tied to.
        assertTrue(settings.getSharedPreferences(SettingActivity.PREFS_NAME, 0).getBoolean("silentMode", false));

        // The clear button only opens a confirmation dialog, so History still holds its one record
        // until confirm is pressed.
        settings.findViewById(R.id.imageButtonClearHistory).performClick();
        idle();
        assertEquals(1, local("History").size());
        // Pressing the dialog's confirm button starts the clearing, and waitUntil follows it until
        // both classes are empty in the local datastore.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitUntil(() -> local("History").isEmpty() && local("HistorySearch").isEmpty());
    }
}
