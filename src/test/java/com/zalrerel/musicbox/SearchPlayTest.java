/*
 * Robolectric tests that drive the app's search and playback screens through real activities. Each
 * test seeds local Parse rows and/or the shared CATALOGUE served by WebApiStandIn, builds an
 * activity with an intent, then polls with waitUntil until the asynchronously filled lists reach
 * the expected state before asserting. Covered are: search submission and history suggestions from
 * MainActivity; SearchActivity merging local, YouTube and Vimeo results, paging and reacting to
 * new intents; YoutubePlayActivity queueing through StandInPlayer, including its failure UI; and
 * VimeoActivity's web page and history row.
 */
package com.zalrerel.musicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;
import com.parse.ParseObject;
import com.zalrerel.musicbox.dto.VideoParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import webapi.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchPlayTest extends AppTestBase {

    /**
     * The query travels in SearchManager.QUERY, the same extra the search activities are asserted
     * to read back from started intents.
     */
    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Depth-first and first match wins, so a SearchView nested anywhere under the decor view, such
     * as one in the action bar, is found. It returns null when the tree holds none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // The instanceof test is repeated each round, so a leaf view ends the loop at once and is
        // never cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Adds fixed TITLE and BANNER extras to the caller's intent, and the history assertions later
     * read back "opening". The YouTubePlayerView stub creates its player only in a posted
     * runnable, so the looper is run before player() is used.
     */
    private static YoutubePlayActivity play(Intent intent) {
        YoutubePlayActivity activity = Robolectric.buildActivity(YoutubePlayActivity.class,
                intent.putExtra("TITLE", "opening").putExtra("BANNER", "http://localhost/y0.jpg")).setup().get();
        idle();
        return activity;
    }

    /**
     * Gives null until the view's posted initialization has run.
     */
    private static StandInPlayer player(YoutubePlayActivity activity) {
        return ((YouTubePlayerView) activity.findViewById(R.id.youtube_view)).getPlayer();
    }

    @Test
    public void searchBoxOpensSearchAndOffersPastQueries() throws Exception {
        // Only "rock ballads" contains "ball" once case is ignored, so typing "BALL" later must
        // narrow the suggestions to exactly that one pinned query.
        for (String query : new String[]{"rock ballads", "jazz"}) {
            ParseObject past = new ParseObject("HistorySearch");
            past.put("query", query);
            past.pin();
        }
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        SearchView box = searchView(activity.getWindow().getDecorView());

        // Passing true submits the query. The app must start SearchActivity with ACTION_SEARCH and
        // keep the typed case "Rock".
        box.setQuery("Rock", true);
        Intent submitted = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), submitted.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, submitted.getAction());
        assertEquals("Rock", submitted.getStringExtra(SearchManager.QUERY));

        // Passing false only types, so no activity starts. The suggestions come from the pinned
        // history.
        box.setQuery("BALL", false);
        waitUntil(() -> activity.suggestions.equals(Collections.singletonList("rock ballads")));
        AutoCompleteTextView text = (AutoCompleteTextView) box.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Null parent and view are passed, so the app's listener must pick the suggestion by
        // position alone.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("rock ballads", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void searchFindsLocalYoutubeAndVimeoVideosAndKeepsTheQueryOnce() throws Exception {
        // For "Rock", four entries match: the local "rock anthem", YouTube "Rock song", and the
        // Vimeo entries "Rock live" and "Rock without pictures". Only 3 rows are expected, so the
        // app must leave out the Vimeo entry whose image is null. The jazz entries match nothing.
        create("Video", video("rock anthem", "local1", null));
        create("Video", video("jazz night", "local2", null));
        CATALOGUE.add(new WebApiStandIn.Entry(false, "yt1", "Rock song", "loud", "http://localhost/yt1.jpg"));
        CATALOGUE.add(new WebApiStandIn.Entry(false, "yt2", "Jazz tune", "soft", "http://localhost/yt2.jpg"));
        CATALOGUE.add(new WebApiStandIn.Entry(true, "7", "Rock live", "stage", "http://localhost/7.jpg"));
        CATALOGUE.add(new WebApiStandIn.Entry(true, "8", "Rock without pictures", "none", null));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search("Rock")).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_video);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // The expected titles are in String order, where upper-case R sorts before r. The next
        // steps do not rely on the adapter's own positions.
        assertEquals(Arrays.asList("Rock live", "Rock song", "rock anthem"), titles(list));

        // Positions 1 and 2 hold the Vimeo and YouTube results in either order. If the Vimeo row
        // is at 2, then 3 - 2 = 1 is the YouTube row, and the other way round.
        int vimeo = adapter(list).getItem(1).getVimeoId() != null ? 1 : 2;
        tap(list, vimeo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VimeoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7", intent.getStringExtra("VIMEO_ID"));
        tap(list, 3 - vimeo);
        assertEquals("yt1", shadowOf(activity).getNextStartedActivity().getStringExtra("YOUTUBE_ID"));

        // The repeated query differs only in case. Exactly one HistorySearch row, holding "rock",
        // must remain, so the app stores queries lower-cased and does not add a duplicate.
        final RecyclerView again = (RecyclerView) Robolectric.buildActivity(SearchActivity.class, search("ROCK"))
                .setup().get().findViewById(R.id.list_video);
        waitUntil(() -> again.getAdapter().getItemCount() == 3 && local("HistorySearch").size() == 1);
        assertEquals("rock", local("HistorySearch").get(0).getString("query"));
    }

    @Test
    public void newSearchAndPickedSuggestionReloadWhileOtherIntentsLeaveResults() throws Exception {
        create("Video", video("rock anthem", "y1", null));
        create("Video", video("jazz night", "y2", null));
        create("Video", video("pop hit", "y3", null));
        // The controller is kept so that the later newIntent calls reach this same activity
        // instance.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search("rock")).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.list_video);
        waitUntil(() -> titles(list).equals(Collections.singletonList("rock anthem")));

        // An ACTION_VIEW intent carries a query but is not a search, so the rock result must stay
        // unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "jazz"));
        idle();
        assertEquals(Collections.singletonList("rock anthem"), titles(list));

        // A new ACTION_SEARCH replaces both the results and the activity title.
        controller.newIntent(search("jazz"));
        waitUntil(() -> titles(list).equals(Collections.singletonList("jazz night")));
        assertEquals("jazz", controller.get().getTitle().toString());

        // Selecting index 0 relies on suggestions being empty before the add. Picking the
        // suggestion must reload the list and the title just as a search for "pop" would.
        controller.get().suggestions.add("pop");
        controller.get().suggestionSelect(0);
        waitUntil(() -> titles(list).equals(Collections.singletonList("pop hit")));
        assertEquals("pop", controller.get().getTitle().toString());

        // The up button is shown, and pressing home must finish the activity.
        assertTrue((controller.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aFailedOrOutdatedSearchPageLeavesLaterPagesAndSearchesWorking() throws Exception {
        create("Video", video("rock anthem", "y1", null));
        create("Video", video("jazz night", "y2", null));
        SearchActivity activity;
        // Local Video finds are refused only while the first page loads, and that page must still
        // end as loaded. The finally block restores finds even if the wait throws, so the later
        // steps see normal behaviour.
        refuseFind("Video", true);
        try {
            activity = Robolectric.buildActivity(SearchActivity.class, search("rock")).setup().get();
            waitUntil(() -> adapter((RecyclerView) activity.findViewById(R.id.list_video)).isLoaded());
        } finally {
            refuseFind("Video", false);
        }
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_video);
        // onSearchRequested asks for another page. After the failed first page it must now deliver
        // the rock result.
        activity.onSearchRequested();
        waitUntil(() -> titles(list).equals(Collections.singletonList("rock anthem")));

        // The activity is only created, never started. It then gets a jazz search straight away,
        // and the jazz results must win over the rock load begun at creation.
        SearchActivity outdated = Robolectric.buildActivity(SearchActivity.class, search("rock")).create().get();
        outdated.onNewIntent(search("jazz"));
        final RecyclerView jazz = (RecyclerView) outdated.findViewById(R.id.list_video);
        waitUntil(() -> titles(jazz).equals(Collections.singletonList("jazz night")));
    }

    @Test
    public void furtherSearchPagesBringTheNextYoutubeResults() throws Exception {
        // There are 12 YouTube matches, and the first page must stop at 10. The stub then answers
        // nextPageToken "10" because 12 > 0 + 10, so the second page gives matches 10 and 11, for
        // 12 rows in total. The HashSet check proves that no title repeats.
        for (int i = 0; i < 12; i++) {
            CATALOGUE.add(new WebApiStandIn.Entry(false, "yt" + i, "Rock song " + i, "loud", "http://localhost/yt.jpg"));
        }
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search("rock")).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_video);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        activity.onSearchRequested();
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(12, new HashSet<>(titles(list)).size());
    }

    @Test
    public void youtubePlayerQueuesTheListPlaysTappedItemsRepeatsAndKeepsHistory() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingActivity.PREFS_NAME, 0).edit()
                .putBoolean("silentMode", true).commit();
        ArrayList<VideoParcelable> queue = new ArrayList<>(Arrays.asList(
                new VideoParcelable("a", "a", "ya", "http://localhost/ya.jpg"),
                new VideoParcelable("b", "b", "yb", "http://localhost/yb.jpg")));
        // The loaded list is the opened video first, then the LIST_VIDEO entries in order: y0, ya,
        // yb.
        YoutubePlayActivity activity = play(new Intent().putExtra("YOUTUBE_ID", "y0").putParcelableArrayListExtra("LIST_VIDEO", queue));
        StandInPlayer player = player(activity);
        assertEquals(Arrays.asList("y0", "ya", "yb"), player.getVideoIds());

        // Tapping row 1 must load the queue starting at yb.
        tap((RecyclerView) activity.findViewById(R.id.list_video), 1);
        assertEquals("yb", player.getCurrentVideoId());
        // previous moves the stub's index from yb back to ya. Had the app not reloaded on the
        // video's end, the stub would advance to yb, so ending on ya shows that the ended video
        // was loaded again.
        player.previous();
        player.endVideo();
        assertEquals("ya", player.getCurrentVideoId());

        // Several videos started, yet exactly one History row must exist, for the opened video
        // with the TITLE extra from play().
        waitUntil(() -> local("History").size() == 1);
        assertEquals("y0", local("History").get(0).getString("youtubeId"));
        assertEquals("opening", local("History").get(0).getString("title"));
    }

    @Test
    public void youtubePlayerWithoutListQueuesRelatedVideosAndAdvancesWithoutRepeat() throws Exception {
        // In the stub, relatedToVideoId returns every YouTube entry except y0, so the related list
        // holds only y5.
        CATALOGUE.add(new WebApiStandIn.Entry(false, "y0", "opening", "first", "http://localhost/y0.jpg"));
        CATALOGUE.add(new WebApiStandIn.Entry(false, "y5", "related", "second", "http://localhost/y5.jpg"));
        YoutubePlayActivity activity = play(new Intent().putExtra("YOUTUBE_ID", "y0"));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_video);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("y5", adapter(list).getItem(0).getYoutubeId());

        StandInPlayer player = player(activity);
        // Tapping a related row keeps the opened video first, giving y0, y5.
        tap(list, 0);
        assertEquals(Arrays.asList("y0", "y5"), player.getVideoIds());
        // previous moves the index from y5 back to y0. Ending y0 with no reload lets the stub
        // advance to y5, so here the app does not repeat.
        player.previous();
        player.endVideo();
        assertEquals("y5", player.getCurrentVideoId());
    }

    @Test
    public void youtubePlayerFailureShowsTheDialogOrTheToastAndLeavesTapsHarmless() {
        ArrayList<VideoParcelable> queue = new ArrayList<>(Collections.singletonList(new VideoParcelable("a", "a", "ya", "http://localhost/ya.jpg")));
        // The activity is only created, and initialization failure is then reported by hand.
        // INTERNAL_ERROR is not user-recoverable in the stub, so a toast is shown, while
        // SERVICE_MISSING is recoverable and shows the dialog.
        YoutubePlayActivity activity = Robolectric.buildActivity(YoutubePlayActivity.class, new Intent()
                .putExtra("YOUTUBE_ID", "y0").putParcelableArrayListExtra("LIST_VIDEO", queue)).create().get();
        activity.onInitializationFailure(null, YouTubeInitializationResult.INTERNAL_ERROR);
        assertEquals(activity.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_video);
        // Without a measure and layout pass, RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A tap after failed initialization, with no player, must not throw.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void vimeoActivityOpensThePlayerPageAndKeepsHistory() throws Exception {
        VimeoActivity activity = Robolectric.buildActivity(VimeoActivity.class, new Intent().putExtra("VIMEO_ID", "42")
                .putExtra("TITLE", "live").putExtra("BANNER", "http://localhost/42.jpg")).setup().get();
        // The test expects the WebView to be the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The player URL is built from VIMEO_ID, here 42.
        assertEquals("https://player.vimeo.com/video/42", shadowOf(page).getLastLoadedUrl());
        waitUntil(() -> local("History").size() == 1);
        assertEquals("live", local("History").get(0).getString("title"));
    }
}
