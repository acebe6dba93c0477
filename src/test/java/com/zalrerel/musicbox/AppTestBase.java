/*
 * Shared setup and helpers for Robolectric tests that run the app against a live Parse Server,
 * reached through its REST API with the master key. Before each test the CATALOGUE list is
 * emptied, its router is installed once per JVM, and the Video, Tag and Playlist classes are
 * emptied on the server; after each test Parse is torn down. The helpers create rows, switch find
 * permission on or off, run the main looper while polling a condition, read the local datastore,
 * and find, read and tap the lists that fragments show.
 */
package com.zalrerel.musicbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zalrerel.musicbox.adapter.VideoRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import webapi.WebApiStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Puts each test's rows on the Parse Server that scripts/backend starts, and waits for the app's
 * background work the way its main thread would run it.
 */
public abstract class AppTestBase {
    private static final String SERVER = "http://localhost:1337/parse/";
    /**
     * The master key is taken from the MUSICBOX_MASTER_KEY environment variable when it is set,
     * and from the built-in default otherwise. It has to match the key the server was started
     * with.
     */
    private static final String MASTER_KEY = System.getenv().getOrDefault("MUSICBOX_MASTER_KEY", "musicbox-master");

    /** What the YouTube and Vimeo stand-in finds; each test adds its own entries. */
    static final List<WebApiStandIn.Entry> CATALOGUE = new ArrayList<>();
    private static WebApiStandIn sWebApis;

    @Before
    public void clearServers() throws Exception {
        CATALOGUE.clear();
        // sWebApis is static, so it is built and routed only on the first test in the JVM; later
        // tests only clear and refill CATALOGUE.
        if (sWebApis == null) {
            sWebApis = new WebApiStandIn(CATALOGUE);
            sWebApis.route();
        }
        for (String className : new String[]{"Video", "Tag", "Playlist"}) {
            // Up to 1000 rows per class are listed and each one is deleted by its objectId, one
            // request per row.
            JSONArray rows = new JSONObject(call("GET", "classes/" + className + "?limit=1000", null)).getJSONArray("results");
            for (int i = 0; i < rows.length(); i++) {
                call("DELETE", "classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
            }
        }
    }

    /** Each test's Application starts Parse anew, on that test's own files. */
    @After
    public void stopParse() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    static String create(String className, JSONObject row) throws Exception {
        return new JSONObject(call("POST", "classes/" + className, row)).getString("objectId");
    }

    /** Has the server refuse the app's finds on className (a class-level permission), or allow them again. */
    static void refuseFind(String className, boolean refused) throws Exception {
        // The whole permission object is rewritten on each call. Every listed operation is open to
        // everyone ("*": true), except that a refused find gets an empty map, which lets no one
        // find. protectedFields is reset to hide nothing.
        JSONObject permissions = new JSONObject().put("protectedFields", new JSONObject().put("*", new JSONArray()));
        for (String operation : new String[]{"find", "count", "get", "create", "update", "delete", "addField"}) {
            permissions.put(operation, refused && operation.equals("find") ? new JSONObject() : new JSONObject().put("*", true));
        }
        call("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", permissions));
    }

    /**
     * Sends one REST request with the application id and master key headers and returns the whole
     * response body. The \A delimiter makes Scanner read the body as a single token.
     * HttpURLConnection.getInputStream throws on an error status, so a failing server call fails
     * the test.
     */
    static String call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "musicbox");
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    static JSONObject video(String title, String youtubeId, String vimeoId) throws Exception {
        // JSONObject.put with a null value removes the key, so a null YouTube or Vimeo id leaves
        // that field out of the row entirely.
        return new JSONObject().put("title", title).put("appCode", "musicbox")
                .put("youtubeId", youtubeId).put("vimeoId", vimeoId);
    }

    /** Runs the main thread's due work, frames included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Checks the condition, and while it is false runs the main looper for 50 ms and sleeps 20 ms,
     * so that Parse callbacks posted to the main thread can run. The test fails with "timed out"
     * after about 20 seconds. One last idle after success lets any work the final callback posted
     * settle.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    static List<ParseObject> local(String className) throws Exception {
        // This is a blocking find on the local datastore, run from the test thread.
        return ParseQuery.getQuery(className).fromLocalDatastore().find();
    }

    static VideoRecyclerAdapter adapter(RecyclerView list) {
        return (VideoRecyclerAdapter) list.getAdapter();
    }

    /** The titles the list shows, sorted. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(adapter(list).getItem(i).getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    static void tap(RecyclerView list, int position) {
        // Scrolling first makes sure a view holder is bound at that position;
        // findViewHolderForAdapterPosition returns null for a position with no bound view.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type, int id) {
        // Returns the RecyclerView of the first attached fragment of the given type. If the pager
        // has not created that tab's fragment yet, the test fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
