/*
 * Hosts the playback layout and maps gamepad shoulder buttons to the media session's skip
 * controls. createIntent packs the recording, its files and a start time as extras, which this
 * class itself does not read. When the system cancels visible-behind playback, it pauses through
 * the media controller.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.draberix.youtv.R;
import com.draberix.youtv.models.BroadcastFiles;
import com.draberix.youtv.models.Recording;

public class PlaybackActivity extends Activity {

    public static Intent createIntent(Context context, Recording recording, BroadcastFiles files, int startTime) {
        Intent intent = new Intent(context, PlaybackActivity.class);

        intent.putExtra("Recording", recording);
        intent.putExtra("BroadcastFiles", files);
        intent.putExtra("StartTime", startTime);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playback);
    }

    @Override
    public void onVisibleBehindCanceled() {
        getMediaController().getTransportControls().pause();

        super.onVisibleBehindCanceled();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;

        // R1 skips forward and L1 skips back, and both are reported as handled; every other key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

}
