/*
 * Sends every link that a WebView tries to open to an outside app through an ACTION_VIEW intent,
 * so the page itself never navigates.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * @file   ExternalLinkWebViewClient.java
 * @brief  External(Browser) link in web content
 */
public class ExternalLinkWebViewClient extends BaseWebViewClient {
    /**
     * Must be non-null, since both callbacks start the intent from it.
     */
    Activity activity = null;

    /**
     *
     * @param activity activity that starts the browser
     */
    public ExternalLinkWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /*-----------------------------
     * Callback methods
     -----------------------------------*/
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Used from API 24 on. Returning true tells the WebView not to load the URL itself.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(request.getUrl());
        activity.startActivity(intent);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older-API form of the same handling, with the URL parsed from its string.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
        return true;
    }
}
