package com.zennolor.ap.hebd.ford.ui.utility;

import android.webkit.WebViewClient;

/**
 * Base of the app's web view clients. It keeps WebViewClient's handling: pages load in the view,
 * and a certificate error cancels the load.
 */
public class BaseWebViewClient extends WebViewClient {
}
