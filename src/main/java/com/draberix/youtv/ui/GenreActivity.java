/*
 * Hosts a GenreBroadcastsFragment for one genre. createIntent packs the genre id, title and
 * record-all flag as intent extras, and onCreate reads them back to build the fragment. It also
 * reports a screen view to analytics on each resume and sends the search key to SearchActivity.
 */
package com.draberix.youtv.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.App;
import com.draberix.youtv.R;

public class GenreActivity extends android.support.v4.app.FragmentActivity {
    private App app;
    private int genreId;
    /**
     * The extra keys here must match the ones onCreate reads; changing only one side silently
     * yields the defaults.
     */
    public static Intent createIntent(Context context, int genreId, String genreTitle, boolean recordAllEnabled) {
        Intent intent = new Intent(context, GenreActivity.class);

        intent.putExtra("GenreId", genreId);
        intent.putExtra("GenreTitle", genreTitle);
        intent.putExtra("RecordAllEnabled", recordAllEnabled);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_genre);

        app = (App) getApplication();
        // A missing id reads as -1, and the record-all flag likewise defaults to false.
        genreId = getIntent().getIntExtra("GenreId", -1);

        GenreBroadcastsFragment fragment = GenreBroadcastsFragment.newInstance(
                getIntent().getStringExtra("GenreTitle"),
                genreId,
                getIntent().getBooleanExtra("RecordAllEnabled", false));

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, so returning from another screen counts as a new view.
        com.google.android.gms.analytics.Tracker analytics = app.getDefaultTracker();
        analytics.setScreenName("Genres");
        analytics.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.createIntent(this));
        return true;
    }
}
