/*
 * A settings screen with a repeat switch and a clear-history button. The switch state is stored as
 * the boolean "silentMode" in the preferences file named by PREFS_NAME. It is read once in
 * onCreate and written on each change. After confirmation, the button unpins every locally stored
 * "History" and "HistorySearch" object; SearchActivity pins the latter.
 */
package com.zalrerel.musicbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class SettingActivity extends AppCompatActivity {

	/**
	 * This is the name of the SharedPreferences file; the switch value is stored under the key
	 * "silentMode" inside it.
	 */
	public static final String PREFS_NAME = "YOUTUBE_IS_REPEAT";

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		Button clearHistoryButton = (Button) findViewById(R.id.imageButtonClearHistory);
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				clearHistory();
			}
		});

		// An unset value reads as false.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean isRepeat = settings.getBoolean("silentMode", false);
		Switch toggle = (Switch) findViewById(R.id.is_repeat);
		// The switch is set before its listener is attached, so loading the stored state does not
		// write it back.
		toggle.setChecked(isRepeat);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("silentMode", isChecked);
				// commit writes synchronously and returns a success flag, which is not checked
				// here.
				editor.commit();
			}
		});

		AdView view = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest.Builder().build();
		view.loadAd(request);
	}

	private void clearHistory() {
		// Nothing is removed unless the confirm button is pressed. Dismissing the dialog leaves
		// both history stores untouched.
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("Are you sure?")
				.setContentText("Won't be able to recover this file!")
				.setConfirmText("Yes,delete it!")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick (SweetAlertDialog sDialog) {
						// The dialog switches to its success state at once. The two unpin queries
						// below then run in the background, and their failures reach only the log.
						sDialog
								.setTitleText("Deleted!")
								.setContentText("Your imaginary file has been deleted!")
								.setConfirmText("OK")
								.setConfirmClickListener(null)
								.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

						//--Delete History
						ParseQuery<ParseObject> query = ParseQuery.getQuery("History");
						// Only objects pinned on this device are searched and removed; nothing is
						// deleted on the server.
						query.fromLocalDatastore();
						query.findInBackground(new FindCallback<ParseObject>() {
							public void done (List<ParseObject> videos, ParseException e) {
								if (e == null) {
									for (ParseObject parseObject : videos) {
										// Each object is unpinned by its own background call, and
										// none of the results are awaited.
										parseObject.unpinInBackground();
									}
								} else {
									Log.e("ClearHistory", "Error: " + e.getMessage(), e);
								}
							}
						});

						//--Delete HistorySearch
						ParseQuery<ParseObject> querySearchHistory = ParseQuery.getQuery("HistorySearch");
						// This removes the search history that SearchActivity.saveToHistory pins,
						// one entry per distinct lower-cased query.
						querySearchHistory.fromLocalDatastore();
						querySearchHistory.findInBackground(new FindCallback<ParseObject>() {
							public void done (List<ParseObject> videos, ParseException e) {
								if (e == null) {
									for (ParseObject parseObject : videos) {
										parseObject.unpinInBackground();
									}
								} else {
									Log.e("ClearHistory", "Error: " + e.getMessage(), e);
								}
							}
						});
					}
				})
				.show();
	}
}
