/*
 * Shows a titled web page whose title and address come from the intent extras, which createIntent
 * fills from the privacy and terms strings. The device's language and a platform marker are
 * appended to the address as query parameters before loading.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.draberix.youtv.R;

import java.util.Locale;

public class WebViewActivity extends Activity {
    private WebView webView;
    private TextView titleView;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("Title", context.getString(R.string.privacy_gtc));
        intent.putExtra("Url", context.getString(R.string.privacy_gtc_url));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String title = intent.getStringExtra("Title");
        // For example, with German as the device language the request ends in
        // "?locale=de&platform=androidtv".
        String url = intent.getStringExtra("Url") + "?locale=" + Locale.getDefault().getLanguage();
        url += "&platform=androidtv";

        titleView = (TextView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.web_view);
        // Matches the app's background color so the view does not flash a different color while
        // the page loads.
        webView.setBackgroundColor(getResources().getColor(R.color.background));

        titleView.setText(title);
        webView.loadUrl(url);
    }
}
