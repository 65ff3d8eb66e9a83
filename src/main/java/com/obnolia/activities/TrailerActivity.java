package com.obnolia.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;

/**
 * Plays a movie's trailer page (extras trailer_title, trailer_url; e.g. a YouTube watch URL) in a
 * WebView, with a loading indicator until the page has loaded.
 */
public class TrailerActivity extends AppCompatActivity {
    private static final String TAG = "TrailerActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trailer);

        String title = getIntent().getStringExtra("trailer_title");
        String url = getIntent().getStringExtra("trailer_url");
        if (!TextUtils.isEmpty(title)) setTitle(title);

        View loading = findViewById(R.id.trailerLoading);
        webView = findViewById(R.id.trailerWebView);
        // Video pages need JavaScript and DOM storage; playback may start without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                loading.setVisibility(View.GONE);
            }
        });

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "No trailer URL");
            finish();
            return;
        }
        Log.d(TAG, "Loading trailer: " + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
