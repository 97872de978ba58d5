/*
 * A Robolectric shadow of WebView that records each URL loaded, so tests and the launcher can read
 * the app's answers back from its javascript: loads.
 */
package com.belvimex.ebookreader;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, keeping every URL that any web view loads (robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * One list shared by all web views, cleared by PageDriver.start; it is synchronized because
     * loads may arrive from more than one thread.
     */
    public static final List<String> LOADS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The shadow's own load runs first, so getLastLoadedUrl agrees with the last entry
        // recorded here.
        super.loadUrl(url);
        LOADS.add(url);
    }
}
