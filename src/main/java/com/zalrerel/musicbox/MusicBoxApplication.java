package com.zalrerel.musicbox;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse once for the whole app: the local datastore keeps the watch and search history,
 * and the app id and server URL come from the string resources.
 */
public class MusicBoxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }
}
