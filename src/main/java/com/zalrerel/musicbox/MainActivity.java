/*
 * Builds the launcher screen: a ViewPager whose adapter makes one fragment per title in the tabs
 * string array, linked to a TabLayout that shows those titles. The options menu stacks the search
 * menu above the main menu and passes it to BaseActivity.bindSearchView, which wires the search
 * box. The Settings item opens SettingActivity, and every other item goes to the superclass.
 */
package com.zalrerel.musicbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrerel.musicbox.fragment.HotTagFragment;
import com.zalrerel.musicbox.fragment.MyVideoFragment;
import com.zalrerel.musicbox.fragment.PlaylistFragment;
import com.zalrerel.musicbox.fragment.TrendingFragment;

/**
 * The launcher: four tabs (Trending, Hot tags, Playlists, My videos) under an action bar with the
 * search box and the Settings item.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes through the getLayoutResourceId hook, which returns activity_main here.
        setContentView(getLayoutResourceId());

        // The page count is the length of this array, so getItem is asked only for positions 0 up
        // to titles.length - 1. Any position from 3 upward falls to the default branch and gets a
        // MyVideoFragment.
        final String[] titles = getResources().getStringArray(R.array.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when the fragment manager has no
                // fragment for that position yet, so each call has to build a new instance.
                switch (position) {
                    case 0:
                        return new TrendingFragment();
                    case 1:
                        return new HotTagFragment();
                    case 2:
                        return new PlaylistFragment();
                    default:
                        return new MyVideoFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_search is inflated first so that the action_search item exists in the menu before
        // bindSearchView looks it up.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        bindSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(mContext, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }
}
