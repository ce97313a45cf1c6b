/*
 * Shows a notification panel with a close button and a device-setting button, and forwards each
 * click to the host activity when that activity implements LimitNotificationListener. It records
 * the container height, then ties base-class polling to its lifecycle: polling is scheduled once
 * the view is built, cancelled in onStop and reset on detach.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class LimitNotificationFragment extends BaseFragment {
	/* リスナー */
	private LimitNotificationListener notificationListener = null;

	/* インタフェース */
	public interface LimitNotificationListener {
		// 閉じるボタンクリック時
		  void onLimitNotificationClosed();
		// 機器設定タブ移動ボタンクリック時
		  void requestPairing();
	}

 	/* 画面の高さ */
	private int height;

 	/* クローズボタン */
	private TextView closeButton;
 	/* 機器設定ボタン */
	private TextView deviceSettingButton;

	// リスナー登録
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// When the activity does not implement the interface, the listener stays null and both
		// click handlers do nothing.
		if (activity instanceof LimitNotificationListener) {
			notificationListener = (LimitNotificationListener) activity;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pairing_limit_notification, container, false);

		// container must be non-null here, because getHeight is called on it directly.
		height = container.getHeight();

		closeButton = (TextView) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (notificationListener != null) {
					notificationListener.onLimitNotificationClosed();
				}
			}
		});

		deviceSettingButton = (TextView) view.findViewById(R.id.device_setting_button);
		deviceSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (notificationListener != null) {
					notificationListener.requestPairing();
				}
			}
		});

		// The target id is the simple class name, and it is set before polling is scheduled.
		setTargetId(getClass().getSimpleName());
		schedulePolling();
		return view;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Polling is reset on detach, while onStop below only cancels it.
		resetPolling();
	}
	@Override
	public void onStop() {
		super.onStop();
		cancelPolling();
	}

}
