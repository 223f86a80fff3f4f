/*
 * Checks, under Robolectric, that the web view screen shows the title extra in its toolbar with an
 * up arrow, loads an http or https url from the intent, keeps later http links inside its own
 * WebView client, and loads nothing for other schemes or a missing url. The open helper passes the
 * same title extra to every activity, so only the url varies between cases.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toolbar;

import com.alibaba.ailabs.ar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static WebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("title", "详情");
        intent.putExtra("url", url);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the toolbar and WebView already exist when get() returns.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndBackArrowAndFollowsHttpLinksInside() {
        WebViewActivity activity = open("https://example.com/page");
        Toolbar toolbar = activity.findViewById(R.id.toolbar_help);
        assertEquals("详情", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        WebView web = activity.findViewById(R.id.webview_help);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://example.com/page", shadow.getLastLoadedUrl());
        // The return value is not checked here; the next assertion relies on the client loading
        // the link itself, which changes the shadow's last loaded url.
        web.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/next");
        assertEquals("http://example.com/next", shadow.getLastLoadedUrl());
        // A tel: link is expected to be refused (false) and not loaded, so the last loaded url
        // stays the http one.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals("http://example.com/next", shadow.getLastLoadedUrl());
    }

    @Test
    public void otherSchemesOrNoUrlLeaveThePageBlank() {
        WebViewActivity activity = open("ftp://example.com/file");
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview_help)).getLastLoadedUrl());
        // A null url extra must also leave the WebView with nothing loaded.
        activity = open(null);
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview_help)).getLastLoadedUrl());
    }
}
