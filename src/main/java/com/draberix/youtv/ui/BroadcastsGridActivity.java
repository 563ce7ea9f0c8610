/*
 * Shows a grid of broadcasts chosen by one of three sources: a filter, a series or a recording
 * compilation. Each factory sets only its own id plus a title. onCreate passes all three ids to
 * BroadcastsFragment, with -1 for the absent ones. onResume sends one analytics screen view,
 * picked by whichever id is positive.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.App;
import com.draberix.youtv.R;

/**
 * Activity which wraps and displays a {@link BroadcastsFragment}.
 * <p/>
 * Serves as a host for a variety of intents which target a certain set of broadcasts.
 */
public class BroadcastsGridActivity extends Activity {

	private App mApp;

	/**
	 * Sets only FilterId, so the other two ids read back as -1.
	 */
	public static Intent newFilterIntent(Context context, int filterId, String title) {
		Intent intent = new Intent(context, BroadcastsGridActivity.class);
		intent.putExtra("FilterId", filterId);
		intent.putExtra("Title", title);
		return intent;
	}

	public static Intent newSeriesIntent(Context context, int seriesId, String title) {
		Intent intent = new Intent(context, BroadcastsGridActivity.class);
		intent.putExtra("SeriesId", seriesId);
		intent.putExtra("Title", title);
		return intent;
	}

	public static Intent newRecordingCompilationIntent(Context context, int recordingCompilationId, String title) {
		Intent intent = new Intent(context, BroadcastsGridActivity.class);
		intent.putExtra("RecordingCompilationId", recordingCompilationId);
		intent.putExtra("Title", title);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcasts_grid);
		mApp = (App) getApplicationContext();

		// All three ids are always passed; BroadcastsFragment receives -1 for each one the intent
		// lacks.
		BroadcastsFragment fragment = BroadcastsFragment.newInstance(getIntent().getStringExtra("Title"),
				getIntent().getIntExtra("SeriesId", -1),
				getIntent().getIntExtra("FilterId", -1),
				getIntent().getIntExtra("RecordingCompilationId", -1));

		getFragmentManager()
				.beginTransaction()
				.replace(R.id.container, fragment)
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		com.google.android.gms.analytics.Tracker tracker = mApp.getTracker();
		String title = getIntent().getStringExtra("Title");
		int seriesId = getIntent().getIntExtra("SeriesId", -1);
		int filterId = getIntent().getIntExtra("FilterId", -1);
		int compilationId = getIntent().getIntExtra("RecordingCompilationId", -1);

		// Checks run in the order series, filter, compilation, and only positive ids count. If the
		// intent had several, the first one wins; if none is positive, no hit is sent.
		if (seriesId > 0) {
			tracker.setScreenName("Serie");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
					.setCustomDimension(3, title)
					.build());
		} else if (filterId > 0) {
			tracker.setScreenName("Filter");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
					.setCustomDimension(2, title)
					.build());
		} else if (compilationId > 0) {
			tracker.setScreenName("Recording Compilation");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
					.setCustomDimension(2, title)
					.build());
		}
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(SearchActivity.createIntent(BroadcastsGridActivity.this));
		return true;
	}
}
