/*
 * Hosts the leanback search fragment and registers itself as the fragment's speech recognition
 * callback. recognizeSpeech() starts the recognizer with request code 1, and onActivityResult
 * hands a successful result back to the fragment. Extras added by createIntentForCollection are
 * read by the fragment to limit results to one collection.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draberix.youtv.App;
import com.draberix.youtv.R;

public class SearchActivity extends Activity implements SpeechRecognitionCallback {
    private App app;
    private SearchFragment searchFragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    /**
     * SearchFragment.onCreate reads these extras, and the mere presence of COLLECTION_ID switches
     * it to searching within that collection.
     */
    public static Intent createIntentForCollection(Context context, int collectionId, String collectionName) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("COLLECTION_ID", collectionId);
        intent.putExtra("COLLECTION_NAME", collectionName);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        app = (App)getApplicationContext();
        searchFragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.fragment_search);
        searchFragment.setSpeechRecognitionCallback(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used in recognizeSpeech(). Cancelled or failed voice input is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Passing true submits the recognized text as the query rather than just filling the
            // search box.
            searchFragment.setSearchQuery(data, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker analyticsTracker = app.getTracker();
        analyticsTracker.setScreenName("Suche");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens a fresh SearchActivity and copies the collection extras, so the new
        // search stays in the same collection. Returning true reports the request as handled.
        if (getIntent().hasExtra("COLLECTION_ID")) {
            startActivity(createIntentForCollection(this, getIntent().getIntExtra("COLLECTION_ID", 1), getIntent().getStringExtra("COLLECTION_NAME")));
        } else {
            startActivity(new Intent(this, SearchActivity.class));
        }

        return true;
    }

    @Override
    public void recognizeSpeech() {
        try {
            // If no recognizer activity exists, the error is logged and nothing else happens.
            startActivityForResult(searchFragment.getRecognizerIntent(), 1);
        } catch (ActivityNotFoundException e) {
            Log.e("SearchActivity", "Cannot find activity for speech recognizer", e);
        }
    }
}
