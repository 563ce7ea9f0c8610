/*
 * Opens the details screen for one broadcast. The static factories put the Broadcast in the intent
 * and, for stored recordings, also add a BroadcastFiles collection and the "BroadcastStored" flag.
 * onCreate puts a BroadcastDetailsFragment into the content area, and onResume reports a screen
 * view to analytics.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.App;
import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.BroadcastFiles;

/**
 * Activity which displays details of a specific {@link com.draberix.youtv.models.Broadcast}.
 */
public class BroadcastDetailsActivity extends Activity {

	private App mApp;

	public static Intent newIntent(Context context, Broadcast broadcast) {
		Intent intent = new Intent(context, BroadcastDetailsActivity.class);
		intent.putExtra("Broadcast", broadcast);
		return intent;
	}

	/**
	 * Marks the broadcast as a stored recording and attaches its files under "BroadcastFiles".
	 */
	public static Intent newStoredIntent(Context context, Broadcast broadcast, BroadcastFiles files) {
		Intent intent = new Intent(context, BroadcastDetailsActivity.class);
		intent.putExtra("Broadcast", broadcast);
		intent.putExtra("BroadcastFiles", files);
		intent.putExtra("BroadcastStored", true);
		return intent;
	}

	/**
	 * Wraps a single file in a new BroadcastFiles so it follows the same stored-recording path.
	 */
	public static Intent newFileIntent(Context context, Broadcast broadcast, BroadcastFile file) {
		BroadcastFiles files = new BroadcastFiles();
		files.addFile(file);
		return newStoredIntent(context, broadcast, files);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// There is no layout of its own; the fragment replaces android.R.id.content. Allowing
		// state loss means the commit does not throw if the activity state was already saved.
		getFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new BroadcastDetailsFragment())
				.commitAllowingStateLoss();

		mApp = (App) getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sends one "Sendung" screen view each time the activity resumes, including returns from
		// other screens.
		com.google.android.gms.analytics.Tracker tracker = mApp.getTracker();
		tracker.setScreenName("Sendung");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(SearchActivity.createIntent(BroadcastDetailsActivity.this));
		return true;
	}
}
