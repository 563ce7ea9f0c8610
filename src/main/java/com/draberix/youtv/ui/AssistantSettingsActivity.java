/*
 * Hosts the recording-assistant settings screen. newIntent stores the assistant id under
 * "ArgAssistantId", the key that AssistantSettingsFragment.AssistantPreferences reads from its
 * host activity's intent, and onCreate only inflates the layout.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.R;

/**
 * Activity for recording assistant settings.
 */
public class AssistantSettingsActivity extends Activity {
	public static Intent newIntent(Context context, int assistantId) {
		Intent intent = new Intent(context, AssistantSettingsActivity.class);
		// The key must match the string the preferences fragment reads; a mismatch leaves the
		// fragment with its default id of -1.
		intent.putExtra("ArgAssistantId", assistantId);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assistant_settings);
	}
}
