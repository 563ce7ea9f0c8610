/*
 * Hosts the date choice for one channel: createIntent stores the channel id and name under the
 * same extra keys ChooseDateFragment reads from this activity's intent, and the search key opens
 * SearchActivity.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.R;

public class ChooseDateActivity extends Activity {

    public static Intent createIntent(Context context, int channelId, String channelName) {
        Intent intent = new Intent(context, ChooseDateActivity.class);
        intent.putExtra("ChannelId", channelId);
        intent.putExtra("ChannelName", channelName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_date);
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.createIntent(this));
        return true; // consumes the request
    }
}
