/*
 * Shows the outcome of the check as a status image and an HTML message, with buttons to finish or
 * retry. The NoticeItem passed under RESULT supplies both parts. Its body, compared
 * case-insensitively with OK, Unknown and NG, picks the image and decides whether the retry button
 * appears. Its title is rendered as HTML in a WebView with scripting, zoom, DOM storage and file
 * access turned off. The NOLOGIN argument changes the finish button label and which notify method
 * the back image calls.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.ExternalLinkWebViewClient;
import com.zennolor.dokodemodiga.R;

public class P2pCheckResultFragment extends ListenerFragment {

    private ImageView backImage;
    private ImageView resultImage;
    private WebView resultWebView;
    private TextView finishButton;
    private TextView againButton;

    /**
     * Never null after onCreateView; a missing RESULT argument is replaced with the connect-error
     * item whose body is NG, so the screen then offers a retry.
     */
    private NoticeItem result;
    private boolean noLogin = false;

    private final String okValue = "OK";
    private final String unknownValue = "Unknown";
    private final String ngValue = "NG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are required here, since getArguments() is dereferenced directly both here and
        // for NOLOGIN below.
        result = (NoticeItem) getArguments().getSerializable("RESULT");

        if (result == null) {
            Context context = getActivity().getApplication().getApplicationContext();
            String errStr = context.getString(R.string.error_message_connect_err);
            result = new NoticeItem(errStr, "NG");
        }

        noLogin = getArguments().getBoolean("NOLOGIN");

        if (ForDigaApplication.getInstance().isTablet()) {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return inflater.inflate(R.layout.fragment_p2pcheck_result, container, false);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        onFragmentDetached();
    }

    @Override
    public void onStop(){
        super.onStop();
        onFragmentStopped();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        finishButton = (TextView) v.findViewById(R.id.p2pcheck_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The finish button always calls notifyThird; only its label depends on noLogin.
                notifyThird();
            }

        });
        if(noLogin){
            finishButton.setText(R.string.end);
        }else{
            finishButton.setText(R.string.return_to_menu);
        }


        againButton = (TextView) v.findViewById(R.id.p2pcheck_again_button);
        String msg = result.getBody();
        // The retry button is shown only for an NG body, in any letter case; OK, Unknown, other
        // values or a null body hide it.
        if (msg != null && msg.equalsIgnoreCase(ngValue)) {
            againButton.setVisibility(View.VISIBLE);
            againButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    P2pCheckResultFragment.this.notifySecond();
                }

            });
        } else {
            againButton.setVisibility(View.GONE);
        }

        backImage = (ImageView) v.findViewById(R.id.p2pcheck_back_img);
        // Without login the back image calls notifySecond, the same as retry; when logged in it
        // calls notifyThird, the same as finish.
        if(noLogin){
            backImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    P2pCheckResultFragment.this.notifySecond();
                }

            });
        }else{
            backImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    P2pCheckResultFragment.this.notifyThird();
                }

            });
        }

        resultWebView = (WebView) v.findViewById(R.id.p2pcheck_result_webview);
        resultImage = (ImageView) v.findViewById(R.id.p2pcheck_result_image);

        // Both helpers read result and the views found just above, so they must run after those
        // lookups.
        showResultImage();
        loadResultHtml();

        setScreenName(this.getClass().getSimpleName());

        onViewSetupFinished();
    }

    private void showResultImage() {

        String msg = result.getBody();

        // A null body, or a value other than OK, Unknown or NG, leaves the layout's image
        // unchanged.
        if (okValue.equalsIgnoreCase(msg)) {
            resultImage.setImageResource(R.drawable.natcheck_result_ok);
        } else if (unknownValue.equalsIgnoreCase(msg)) {
            resultImage.setImageResource(R.drawable.natcheck_result_unknown);
        } else if (ngValue.equalsIgnoreCase(msg)) {
            resultImage.setImageResource(R.drawable.natcheck_result_ng);
        }
    }

    private void loadResultHtml() {

        // A transparent background lets the layout behind the WebView show through around the
        // text.
        resultWebView.setBackgroundColor(Color.TRANSPARENT);

        android.webkit.WebSettings webSettings = resultWebView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setAllowFileAccess(false);

        webSettings.setDefaultFontSize(14);

        // Removes any object registered under that bridge name, so page content cannot reach a
        // Java object through it.
        resultWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        if (Build.VERSION.SDK_INT >= 19) {
            resultWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        ExternalLinkWebViewClient webViewClient = new ExternalLinkWebViewClient(getActivity());
        resultWebView.setWebViewClient(webViewClient);

        // The title is treated as HTML markup, not plain text; with a null base URL the content
        // loads as about:blank, so relative links in it do not point at any server.
        resultWebView.loadDataWithBaseURL(null, result.getTitle(), "text/html", "UTF-8", null);
    }
}
