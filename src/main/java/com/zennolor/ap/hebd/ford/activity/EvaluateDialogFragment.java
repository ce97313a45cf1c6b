/*
 * Asks the user to rate the app and cannot be closed by the back key or an outside touch, so only
 * its two buttons dismiss it. Yes sends a satisfaction analytics event labeled as evaluate, opens
 * this app's Play Store page, and dismisses. No sends the same event with the not-evaluate label
 * and dismisses.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.dokodemodiga.R;

/**
 * GooglePlay評価ダイアログ
 */
public class EvaluateDialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)  {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		// The title feature has to be requested before the dialog gets its content, which the
		// DialogFragment sets after onCreateView returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false); 	// ダイアログ外押下でキャンセルさせない
		dialog.setCancelable(false);				// バックキーでキャンセルさせない

		View layout = inflater.inflate(R.layout.dialog_evaluate_media_access, null);

		// Yesボタン
		TextView yesButton = (TextView) layout.findViewById(R.id.evaluate_media_access_dialog_yes_button);
		// Both buttons send the same category and action and differ only in the label.
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 「satisfied」イベント引数にする
				AnalyticsTracker.getInstance().sendEventWithLabel(getString(R.string.title_satisfaction_survey_dialog), getString(R.string.ga_action_satisfied), getString(R.string.evaluate));
				openPlayStore();
				dismiss();
			}
		});

		// Noボタン
		TextView noButton =  (TextView) layout.findViewById(R.id.evaluate_media_access_dialog_no_button);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 「satisfied」イベント引数にする
				AnalyticsTracker.getInstance().sendEventWithLabel(getString(R.string.title_satisfaction_survey_dialog), getString(R.string.ga_action_satisfied), getString(R.string.not_evaluate));
				dismiss();
			}
		});
		return layout;
	}

	/**
	 * GooglePlayを開く
	 */
	private void openPlayStore() {
		// GooglePlayの詳細画面を開く
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

}
