/*
 * Checks MainActivity's first screen: the number of tabs and the label of the last one, a Trending
 * list showing only this app's videos, and the settings menu starting SettingActivity.
 */
package com.zalrerel.musicbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.zalrerel.musicbox.fragment.TrendingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void mainActivityShowsFourTabsAndTrendingRowsOfThisApp() throws Exception {
        create("Video", video("ours", "y1", null));
        // This row is tagged with another appCode and must be filtered out of Trending.
        create("Video", video("theirs", "y2", null).put("appCode", "another"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("My videos", tabs.getTabAt(3).getText().toString());

        final RecyclerView trending = list(activity, TrendingFragment.class, R.id.list_video);
        // After the first rows appear, the looper is run once more so that a late row could land
        // before the count of exactly 1 is checked.
        waitUntil(() -> trending.getAdapter().getItemCount() > 0);
        idle();
        assertEquals(1, trending.getAdapter().getItemCount());
        assertEquals("ours", adapter(trending).getItem(0).getTitle());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
