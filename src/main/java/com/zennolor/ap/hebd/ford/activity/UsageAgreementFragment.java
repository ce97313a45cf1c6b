/*
 * Shows agreement HTML in a WebView, with a back button that notifies an AgreementListener.
 * newInstance stores the HTML in the fragment arguments, and onCreateView reads it back and loads
 * it, so the fragment has to be created through newInstance.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class UsageAgreementFragment extends Fragment {
	public interface AgreementListener {
		void onClose();
	}

	private String agreementPolicy;
	private TextView titleView;
	private WebView webView;

	AgreementListener listener = null;

	private void loadAgreement(String agreementPolicy) {
		// No base URL or history URL is given, so the HTML is loaded as UTF-8 text with no base
		// against which to resolve relative links.
		webView.loadDataWithBaseURL(null, agreementPolicy, "text/html", "UTF-8", null);
	}

	/**
	 * Fragment arguments survive recreation, so the text is still available when onCreateView runs
	 * again.
	 */
	public static UsageAgreementFragment newInstance(String agreementPolicy) {
		UsageAgreementFragment ret = new UsageAgreementFragment();
		Bundle args = new Bundle();
		args.putString("agreementpolicy", agreementPolicy);
		ret.setArguments(args);
		return ret;
	}

	public UsageAgreementFragment() {
	}

	public void clearListener() {
		listener = null;
	}

	public void setListener(AgreementListener l) {
		listener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dimora_usage_agreement, container, false);

		Bundle args = getArguments();
		// Requires the arguments set by newInstance, since args is used without a null check.
		agreementPolicy = args.getString("agreementpolicy");

		// Despite the field name, this is the back_button view; a tap calls onClose only while a
		// listener is set, so after clearListener taps do nothing.
		titleView = (TextView) view.findViewById(R.id.back_button);
	    titleView.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(listener != null) {
	        		listener.onClose();
	        	}
	        }
	    });

	    webView = (WebView) view.findViewById(R.id.webView);
		// JavaScript, zoom, DOM storage and file access are all turned off, so the page is shown
		// as static HTML.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat on, the WebView is drawn in software.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		loadAgreement(agreementPolicy);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
