package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * @file   HtmlDialogBuilder.java
 * @brief  Html based dialog
 */
public class HtmlDialogBuilder {
    private Context context = null;
    private AlertDialog.Builder builder = null;

    /**
     * @param c context
     */
    public HtmlDialogBuilder(Context c) {
        this.context = c;
        this.builder = new AlertDialog.Builder(c);
    }

    /**
     * Builds a WebView with scripts, zoom, DOM storage and file access turned off. Color 0 makes
     * the background fully transparent.
     */
    private WebView createWebView(final Context c, String htmlText) {
        WebView wv = new WebView(c);
        wv.setBackgroundColor(0);
        wv.getSettings().setJavaScriptEnabled(false);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setLoadWithOverviewMode(false);
        wv.getSettings().setUseWideViewPort(false);
        wv.getSettings().setDomStorageEnabled(false);
        wv.getSettings().setAllowFileAccess(false);
        wv.removeJavascriptInterface("searchBoxJavaBridge_"); // drop the built-in search box bridge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // software rendering from API 19 on
        }
        // The builder's context is cast to Activity here, so a non-Activity context fails with
        // ClassCastException.
        wv.setWebViewClient(new ExternalLinkWebViewClient((Activity) this.context));
        // Loaded with a null base URL. Link taps go to ExternalLinkWebViewClient.
        wv.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
        return wv;
    }

    /**
     * @brief Create dialog
     * @return AlertDialog object
     */
    public Dialog create() {
        return this.builder.create();
    }

    /**
     * @brief Sets view
     * @param view view
     */
    public void setView(View view) {
        this.builder.setView(view);
    }

    /**
     * @brief Sets to execute action when user clicked cancel
     * @param action Action when cancel clicked
     */
    public void setOnCancelAction(final Runnable action) {
        this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * @brief Sets positive action
     * @param buttonTitle Positive button title
     * @param action Action when clicked positive
     */
    public void setPositiveAction(String buttonTitle, final Runnable action) {

        this.builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * @brief Sets title and message as HTML
     * @param htmlTitle Title html
     * @param htmlMessage Message html
     */
    public void setHtmlContent(String htmlTitle, String htmlMessage) {

        // The title WebView is added only when htmlTitle is non-null. The message WebView is
        // always created.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        WebView webView;
        if (htmlTitle != null) {
            webView = createWebView(context, htmlTitle);
            webView.setVisibility(View.VISIBLE);
            builder.setCustomTitle(webView);
        }

        webView = createWebView(context, htmlMessage);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVisibility(View.VISIBLE);
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Replaces any view given through setView, and a later setView replaces this one.
        builder.setView(layout);
    }


    /*-----------------------------
     * Access methods
     -----------------------------------*/
    /**
     * @brief Sets cancel enabled
     * @param isCancelable Enable cancel
     */
    public void setCancelable(boolean isCancelable) {
        this.builder.setCancelable(isCancelable);
    }

    public void setContent(String htmlTitle, String htmlMessage) {
        setHtmlContent(htmlTitle, htmlMessage);
    }

    public void setMessage(String htmlTitle, String htmlMessage) {
        setHtmlContent(htmlTitle, htmlMessage);
    }

    public void setPositiveButton(String buttonTitle, Runnable action) {
        setPositiveAction(buttonTitle, action);
    }

    public Dialog build() {
        return create();
    }
}
