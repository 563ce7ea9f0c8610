/*
 * Opens a channel's broadcast listing. newIntent stores the channel id, name and date (a Calendar,
 * passed as a serializable extra). onCreate only inflates the layout. On each resume, this
 * activity itself reads only ChannelName, which it sends with a "Sender" screen view as custom
 * dimension 1.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.App;
import com.draberix.youtv.R;

import java.util.Calendar;

/**
 * Activity which shows the broadcasts of a channel for a given date.
 */
public class ChannelBroadcastsActivity extends Activity {

	private App mApp;

	public static Intent newIntent(Context context, int channelId, String channelName, Calendar date) {
		Intent intent = new Intent(context, ChannelBroadcastsActivity.class);
		intent.putExtra("ChannelId", channelId);
		intent.putExtra("ChannelName", channelName);
		// Calendar is serializable, so putExtra stores the date as a Serializable extra.
		intent.putExtra("Date", date);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_broadcasts);
		mApp = (App) getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();

		String channelName = getIntent().getStringExtra("ChannelName");

		com.google.android.gms.analytics.Tracker tracker = mApp.getTracker();
		tracker.setScreenName("Sender");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
				.setCustomDimension(1, channelName)
				.build());
	}

	@Override
	public boolean onSearchRequested() {
		// Search requests open SearchActivity instead of the default search overlay; returning
		// true marks the request as handled.
		startActivity(SearchActivity.createIntent(ChannelBroadcastsActivity.this));
		return true;
	}
}
