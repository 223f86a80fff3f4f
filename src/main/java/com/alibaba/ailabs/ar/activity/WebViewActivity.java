/*
 * Shows a web page in a WebView under a toolbar, taking the address and toolbar title from the
 * "url" and "title" extras of the Intent that started it. onCreate reads the extras first, because
 * both the toolbar and the page load use the fields that onReceive fills in.
 */
package com.alibaba.ailabs.ar.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.ailabs.ar.R;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Start empty but are replaced by getStringExtra, which yields null when an extra is absent.
     */
    private String url = "";
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        onReceive();
        onCreateToolbar();
        loadURL(url);
    }


    private void onReceive() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");

    }


    private void loadURL(String url) {
        // Only http and https links are loaded; any other scheme, or no "url" extra, leaves the
        // page blank.
        if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
            WebView web = (WebView) findViewById(R.id.webview_help);
            // JavaScript is turned on so that script-driven pages work.
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(url);
            // Links followed inside the page pass through this client so that they stay in this
            // WebView.
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = false;
                    // An http or https link is loaded here and the default answer from
                    // WebViewClient is returned; any other link is not loaded here and the method
                    // returns false.
                    if (url.startsWith("http") || url.startsWith("https")) {
                        view.loadUrl(url);
                        result = super.shouldOverrideUrlLoading(view, url);
                    }
                    return result;
                }
            });
        }
    }

    public void onCreateToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_help);
        // The back icon and setDisplayHomeAsUpEnabled show an up arrow in the toolbar, which is
        // set as the action bar.
        myToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        myToolbar.setTitle(title);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
