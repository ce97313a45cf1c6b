/*
 * Loads the application's pending URL in a WebView with the current Tokyo date and time added as a
 * query parameter, and hides a progress overlay once the page finishes. Navigation inside the page
 * is intercepted: Play Store web links are handed to a market intent, and every other link is
 * loaded back into the same WebView. A main-frame load error shows a non-cancelable dialog whose
 * OK button returns to InitializeActivity. onCreate starts polling under the class's simple name,
 * onStop cancels the pending poll and onDestroy stops polling.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the page at the application's pending URL with a timestamp appended. A page load error leads
 * back to InitializeActivity through a dialog.
 */
public class AppUpdateActivity extends BaseActivity {

    private RelativeLayout progressLayout;
    private Activity activity = this;

    /**
     * The vertical overlay setting is applied only below API 23; on newer devices the call does
     * nothing.
     */
    private void setScrollbarOverlay(WebView webview, boolean enable) {
        if (Build.VERSION.SDK_INT < 23) {
            webview.setVerticalScrollbarOverlay(enable);
        }
    }

    /**
     * The dialog cannot be cancelled, so the OK button is the only way out, and it always leads to
     * InitializeActivity and finishes this screen.
     */
    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchInitializeActivity();
            }
        });
        AlertDialog dialog = builder.create();
        // The no-title feature is requested before show(), while window features can still be
        // changed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    void launchInitializeActivity() {
        Intent it = new Intent(this, InitializeActivity.class);
        startActivity(it);
        // finish() drops this activity so the back key does not return to the update page.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_update);

        // Tablets may rotate freely; other devices are locked to portrait.
        if (ForDigaApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        progressLayout = (RelativeLayout) findViewById(R.id.progressBar);
        // The overlay stays visible until onPageFinished hides it.
        progressLayout.setVisibility(View.VISIBLE);

        String pending_url = ForDigaApplication.getInstance().getPendingUrl();

        if (pending_url != null) {
            //get current time in Japan
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), java.util.Locale.JAPAN);
            Date date = cal.getTime();

            //append the current date and time to the url
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
            dateFormat.setTimeZone(cal.getTimeZone());
            timeFormat.setTimeZone(cal.getTimeZone());
            // dateFormat gives eight digits (year, month, day) and timeFormat gives four (hour,
            // minute), both in Tokyo time because each formatter is given the calendar's zone; a
            // load at 2:05 pm therefore ends the value in 1405, for twelve digits after date=.
            url = pending_url + "?date=" + dateFormat.format(date) + timeFormat.format(date);
        }

        // Without a pending URL onCreate stops here: the progress overlay stays visible, and
        // neither the WebView client nor polling is set up.
        if (url == null)
            return;

        WebView webview = (WebView) findViewById(R.id.webView1);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the overlay; nothing in this class shows it again for later navigations.
                progressLayout.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // This overload carries no request, so every error it reports shows the dialog.
                if (activity != null)
                    showErrorDialog(activity.getString(R.string.offline_mode_alert_remote_only));

            }

            /* override shouldOverrideUrlLoading() and onReceivedError() for API >= 24 */
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError erroe){
                // From API 23 this overload is also reported for subresources; only a failed page
                // shows the dialog.
                if (activity != null && request.isForMainFrame())
                    showErrorDialog(activity.getString(R.string.offline_mode_alert_remote_only));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overrides follow the same rule and return true on every path, so the
                // WebView never performs a navigation by itself.
                String url = request.getUrl().toString();
                if (url.startsWith("https://play.google.com/store/")) {
                    try {
                        // The original query string is kept, so a store link whose query is id=x
                        // becomes a market details URI with id=x.
                        Uri marketUri = Uri.parse("market://details?" + Uri.parse(url).getQuery());
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(marketUri);
                        startActivity(marketIntent);
                        // If starting the market intent throws, the exception is dropped and the
                        // method falls through to return true, so the store link is not opened in
                        // the WebView either.
                        return true;
                    } catch (Exception e) {
                    }
                } else {
                    // Loading the link explicitly into the same view keeps it inside this WebView
                    // instead of an external browser.
                    view.loadUrl(url);
                }
                return true;
            }

            /* override shouldOverrideUrlLoading() and onReceivedError() for API <= 23 */
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("https://play.google.com/store/")) {
                    try {
                        Uri marketUri = Uri.parse("market://details?" + Uri.parse(url).getQuery());
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(marketUri);
                        startActivity(marketIntent);
                        return true;
                    } catch (Exception e) {
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        webview.loadUrl(url);
        // Wide viewport with overview mode fits the page width to the screen, and the built-in
        // zoom controls let the user zoom in.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        setScrollbarOverlay(webview, true);
        webview.getSettings().setBuiltInZoomControls(true);

        startPolling(getClass().getSimpleName());
        schedulePoll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelPoll();
    }
}
