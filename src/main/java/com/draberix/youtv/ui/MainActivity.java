package com.draberix.youtv.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.draberix.youtv.channels.ChannelManager;
import com.draberix.youtv.channels.PeriodicChannelUpdater;
import com.draberix.youtv.services.UpdateRecommendationsService;

public class MainActivity extends MainActivity2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Oreo and later, add the default filter channels and schedule an immediate update
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every creation of the main screen, so the default filters and the
            // immediate update are requested again each time.
            ChannelManager channelManager = new ChannelManager(getApplicationContext());
            channelManager.addDefaultFilters();
            PeriodicChannelUpdater.scheduleImmediate(this);
        } else {
            // Before Oreo the launcher shows a recommendations row instead of channels
            startService(new Intent(this, UpdateRecommendationsService.class));
        }
    }
}
