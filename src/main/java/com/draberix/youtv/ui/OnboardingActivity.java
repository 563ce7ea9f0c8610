/*
 * Shows the onboarding layout, which supplies all of the content; no code here adds any.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.os.Bundle;

import com.draberix.youtv.R;

public class OnboardingActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
    }
}
