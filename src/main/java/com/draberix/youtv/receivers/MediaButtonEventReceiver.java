/*
 * Declares a broadcast receiver that the system can create through its public no-argument
 * constructor.
 */
package com.draberix.youtv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaButtonEventReceiver extends BroadcastReceiver {
    public MediaButtonEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
