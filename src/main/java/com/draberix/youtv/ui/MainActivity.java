/*
 * Sets up the home screen: it shows HomeFragment, launches the intro video until onboarding has
 * been recorded, and starts background work. An older completed_onboarding flag is first migrated
 * to the completed_onboarding_at timestamp. The archive download job is scheduled or cancelled
 * according to the app setting. On Oreo and later it adds the default filter channels, while
 * earlier versions start the recommendations service.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.PeriodicChannelUpdater;
import com.draberix.youtv.services.DownloadArchiveService;
import com.draberix.youtv.services.UpdateRecommendationsService;

public class MainActivity extends Activity {
	public static String openFragmentKey = "open fragment";
	private App app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();

		setContentView(R.layout.activity_main);
		// Only on a fresh start; after recreation the fragment manager restores the existing
		// HomeFragment.
		if (savedInstanceState == null) {
			HomeFragment frag = new HomeFragment();
			getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, frag).commitAllowingStateLoss();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains("completed_onboarding")) {
			// 1296000000 ms is 15 × 86400000, so a migrated user gets a timestamp fifteen days in
			// the past.
			long fifteenDaysAgo = System.currentTimeMillis() - 1296000000l;
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("completed_onboarding");
			editor.putLong("completed_onboarding_at", fifteenDaysAgo);
			editor.commit();
		}
		// IntroVideoActivity writes this key in its finish, so the intro shows until it has been
		// completed, skipped or has failed once.
		if (!prefs.contains("completed_onboarding_at"))
		{
			Intent introVideo = new Intent(getApplicationContext(), IntroVideoActivity.class);
			startActivity(introVideo);
		}

		startArchiveService();

		// On Oreo and later, add the default filter channels and schedule an immediate update
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ChannelManager channelManager = new ChannelManager(getApplicationContext());
			channelManager.addDefaultFilters();
			PeriodicChannelUpdater.scheduleImmediate(this);
		} else {
			// Before Oreo the launcher shows a recommendations row instead of channels
			startService(new Intent(this, UpdateRecommendationsService.class));
		}
	}



	private void startArchiveService()
	{
		// Running on every launch keeps the scheduled job in step with the current setting.
		if (app.isArchiveDownloadEnabled()) {
			DownloadArchiveService.scheduleArchive(this);
		} else {

			DownloadArchiveService.cancelJobs(this);
		}
	}

	@Override
	public boolean onSearchRequested() {
		startActivity(SearchActivity.createIntent(this));
		return true;
	}


}
