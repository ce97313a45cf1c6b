/*
 * Lets the user switch six kinds of push notification on or off, storing each choice in
 * AppPreferences as FLAG_ON or FLAG_OFF. Each toggle writes its preference in its change listener.
 * The restore methods then set the toggles from the stored flags, so any toggle whose state
 * changes on restore writes the same flag back. If the hosting activity implements
 * PushSettingListener, it is told when the screen attaches and detaches and, on close, whether
 * login is required. Polling starts when the view is built, is cancelled in onStop and is reset in
 * onDetach.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

/**
 * プッシュ通知設定
 */
public class PushSettingFragment extends BaseFragment {

	private ToggleButton broadcastToggle;
	private ToggleButton recordToggle;
	private ToggleButton hddToggle;
	private ToggleButton pairingToggle;
	// 写真
	private ToggleButton photoToggle;
	// 写真バックアップ
	private ToggleButton photoBackupToggle;
	/**
	 * Checked states applied by the restore methods, one for a stored FLAG_ON and one for anything
	 * else.
	 */
	private boolean defaultOn = true;
	private boolean defaultOff = false;
	private RelativeLayout hddDetailLayout;
	private TextView hddDescription;
	private TextView photoBackupDescription;
	
	/**
	 * Set only when the attaching activity implements PushSettingListener and null otherwise, so
	 * every call on it is guarded.
	 */
	private PushSettingListener listener = null;

	private int screenWidth = 0;
	/**
	 * Time of the last accepted tap on the HDD detail row, checked by isDebounceElapsed.
	 */
	private long lastClickTime = 0;


	/**
	 * Callbacks to the hosting activity about the bottom buttons and the login setting.
	 */
	public interface PushSettingListener {
		void setBottomButtonsEnabled(boolean enable);
		void setLoginRequired(boolean enabled);		// ログイン種別
	}

	/**
	 * {@link Activity} がアタッチされた時に呼ばれる。
	 *
	 * @param activity
	 *            {@link Activity}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Other activities get no callbacks, and the screen works without them.
		if (activity instanceof PushSettingListener) {
			listener = (PushSettingListener) activity;
			listener.setBottomButtonsEnabled(true);		// プッシュ通知設定表示中を通知
		}
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		ObjectAnimator animator = null;
		switch (transit) {
		case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:	// 開始
			if (enter) {
				animator = ObjectAnimator.ofFloat(getView(), "x", new float[] { screenWidth, 0 });
				animator.setDuration(200L);
				return animator;
			}
			break;
		case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE: // 終了
			if (!enter) {
				// Sent only on the exit half of a close transition, so the activity learns the
				// login setting as the screen slides away.
				if(listener != null){
					listener.setLoginRequired(!AppPreferences.isLoginType());	// ログイン種別を通知
				}
				animator = ObjectAnimator.ofFloat(getView(), "x", new float[] { 0, screenWidth });
				animator.setDuration(200L);
				return animator;
			}
			break;
		default:
			break;
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_push_setting, container, false);
		// Read before any animation runs; a null container would throw here.
		screenWidth = container.getWidth();

		// ログイン種別とホーム種別で制御を変える
		if(AppPreferences.isLoginType()){
			// ログインの場合表示しない
			LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layout_login_only);
			layout1.setVisibility(View.GONE);
			LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.layout_login_only2);
			layout2.setVisibility(View.GONE);
		}
		
		broadcastToggle = (ToggleButton) view.findViewById(R.id.broadcast_toggle);
		// Toggle listeners are attached before the restore calls below, so restored states also
		// pass through them.
		broadcastToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setPushBroadcast(isChecked ? AppPreferences.FLAG_ON : AppPreferences.FLAG_OFF);
			}
		});
		recordToggle = (ToggleButton) view.findViewById(R.id.record_toggle);
		recordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setPushRecord(isChecked ? AppPreferences.FLAG_ON : AppPreferences.FLAG_OFF);
			}
		});
		// 説明文にリンクを埋め込む
		hddDescription = (TextView) view.findViewById(R.id.hdd_description);
		// Spanned (for Html string)
		Spanned descriptionStr = AppUtils.fromHtml(getString(
				R.string.hdd_remaining_notification_description, String
						.format("<a href=%s>",
								UrlConstants.getDimoraProductUrl()), "</a>")
				.replace("\n", "<BR>"));
		// Needed so taps on the anchor open the link.
		hddDescription.setMovementMethod(LinkMovementMethod.getInstance());
		hddDescription.setText(descriptionStr);
		hddToggle = (ToggleButton) view.findViewById(R.id.hdd_toggle);
		hddToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setPushHdd(isChecked ? AppPreferences.FLAG_ON : AppPreferences.FLAG_OFF);
				// hddDetailLayout is assigned further down, but before any state change can fire
				// this listener.
				hddDetailLayout.setEnabled(isChecked);	// 詳細設定のタッチを有効化/無効化
			}
		});
		// HDD残量通知の詳細設定へのリンクを有効化する
		hddDetailLayout = (RelativeLayout) view.findViewById(R.id.hdd_remain_setting_detail);
		hddDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 連打対策
				if(!isDebounceElapsed(lastClickTime)){
					return;
				} else {
					lastClickTime = System.currentTimeMillis();
				}
				// エリアクリック時の表示
				BaseFragment fragment = new HddRemainNotificationFragment();
				// A fresh fragment is built on each accepted tap and passed to onItemUpdated.
				onItemUpdated(fragment);
			}
		});
		// Uses the layout's initial checked state; if restoreHddToggle later changes it, the
		// listener above updates the row again, so the row and the toggle stay in step.
		hddDetailLayout.setEnabled(hddToggle.isChecked());		// トグルの状態でタッチ制御の有効化/無効化
		pairingToggle = (ToggleButton) view.findViewById(R.id.pairing_toggle);
		pairingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setPushPairing(isChecked ? AppPreferences.FLAG_ON : AppPreferences.FLAG_OFF);
			}
		});
		// 写真ON/OFF初期化
		photoToggle = (ToggleButton) view.findViewById(R.id.photo_toggle);
		photoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setPushPhoto(isChecked ? AppPreferences.FLAG_ON : AppPreferences.FLAG_OFF);
			}
		});
		// 写真バックアップ
		photoBackupDescription = (TextView) view.findViewById(R.id.photo_backup_description);
		// Embeds the link the same way as above, with the FAQ URL.
		Spanned photoBackupText = AppUtils.fromHtml(getString(R.string.photo_backup_notification_description, 
				String.format("<a href=%s>", UrlConstants.getDiga3Faq5Url()), "</a>")
				.replace("\n", "<BR>"));
		photoBackupDescription.setMovementMethod(LinkMovementMethod.getInstance());
		photoBackupDescription.setText(photoBackupText);
		photoBackupToggle = (ToggleButton) view.findViewById(R.id.photo_backup_toggle);
		photoBackupToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setPushPhotoBackup(isChecked ? AppPreferences.FLAG_ON : AppPreferences.FLAG_OFF);
			}
		});
		// Restore view state.
		restoreBroadcastToggle();	// 放送
		restoreRecordToggle();		// 録画
		restoreHddToggle();			// HDD残量通知
		restorePairingToggle();		// ペアリング
		// 写真ON/OFF
		restorePhotoToggle();
		restorePhotoBackupToggle();
		// Orientationを設定する
		if(ForDigaApplication.getInstance().isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The root view needs focus to receive key events at all.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Back is consumed and calls goBack; the key-up and all other
				// keys return false to the default handling.
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					goBack();
					return true;
				default:
					return false;
				}
			}
		});

		// Polling starts tagged with this class's simple name; onStop cancels it and onDetach
		// resets it.
		startPolling(getClass().getSimpleName());
		schedulePolling();

		return view;
	}

	@Override
	public void onDetach() {
		// The activity is told before listener is cleared, since no reference is left to call
		// afterwards.
		if(listener != null) {
			listener.setBottomButtonsEnabled(false);		// プッシュ通知設定終了を通知
		}
		super.onDetach();
		listener = null;
		// Polling解除
		resetPolling();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart and onStop swap the title, footer and back key, so the settings screen beneath
		// gets its own back.
		showTitle(getString(R.string.push_setting));
		hideFooter();
		showBackKey();
	}

	@Override
	public void onStop() {
		super.onStop();
		showTitle(getString(R.string.function_title_setting));
		showFooter();
		hideBackKey();
		// Polling停止
		cancelPolling();
	}

	/**
	 * FLAG_ON.equals is null-safe, so a value that was never stored shows as off; the other
	 * restore methods follow the same rule.
	 */
	private void restoreBroadcastToggle() {
		String flag = AppPreferences.getPushBroadcast();
		if (AppPreferences.FLAG_ON.equals(flag)) {
			broadcastToggle.setChecked(defaultOn);
		} else {
			broadcastToggle.setChecked(defaultOff);
		}
	}

	private void restoreRecordToggle() {
		String flag = AppPreferences.getPushRecord();
		if (AppPreferences.FLAG_ON.equals(flag)) {
			recordToggle.setChecked(defaultOn);
		} else {
			recordToggle.setChecked(defaultOff);
		}
	}

	private void restoreHddToggle() {
		String flag = AppPreferences.getPushHdd();
		if (AppPreferences.FLAG_ON.equals(flag)) {
			hddToggle.setChecked(defaultOn);
		} else {
			hddToggle.setChecked(defaultOff);
		}
	}

	private void restorePairingToggle() {
		String flag = AppPreferences.getPushPairing();
		if (AppPreferences.FLAG_ON.equals(flag)) {
			pairingToggle.setChecked(defaultOn);
		} else {
			pairingToggle.setChecked(defaultOff);
		}
	}

	// 写真復元
	private void restorePhotoToggle() {
		String flag = AppPreferences.getPushPhoto();
		if (AppPreferences.FLAG_ON.equals(flag)) {
			photoToggle.setChecked(defaultOn);
		} else {
			photoToggle.setChecked(defaultOff);
		}
	}

	private void restorePhotoBackupToggle() {
		String flag = AppPreferences.getPushPhotoBackup();
		if (AppPreferences.FLAG_ON.equals(flag)) {
			photoBackupToggle.setChecked(defaultOn);
		} else {
			photoBackupToggle.setChecked(defaultOff);
		}
	}
}
