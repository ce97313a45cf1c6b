/*
 * Shows the selected device's name, a help text with a link, and whether a private password is
 * set, with a progress overlay until the device status is known. onStart registers
 * passwordListener with DeviceSessionManager and selects the device. 200 ms after the view is
 * built, refreshPasswordState reads the current status. Either path can start fetchPrivateInfo,
 * which queries the device on a worker thread and updates the password label on the UI thread.
 * Tapping the edit label opens at most one PasswordDialogFragment, and onDismissed clears it
 * again. Error dialogs target this fragment, so their button leads to onDialogButton.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

/**
 * プライベート設定
 *
 */
public class PrivateSettingFragment extends BaseFragment implements View.OnClickListener, PasswordDialogFragment.PasswordDialogListener, MessageDialogFragment.ButtonClickListener {

	/**
	 * Width of the parent container, set in onCreateView and used as the off-screen x offset for
	 * the slide animations; while it is 0 the slide covers no distance.
	 */
	private int screenWidth = 0;
	private TextView deviceName;
	private TextView privateInduction;
	private TextView editPasswordText;
	private TextView passwordText;
	private ForDigaApplication application = ForDigaApplication.getInstance();
	/**
	 * Selected device captured when the fragment is constructed; onClick and onStart pass this
	 * instance to selectDevice, while fetchPrivateInfo and onCreateView look the device up again.
	 */
	private DeviceSettings settings = DeviceHistory.getSelectedDevice();
	private DeviceSessionManager sessionManager = DeviceSessionManager.getInstance();
	/**
	 * Self reference typed as the support Fragment, used as the password dialog's target so its
	 * callbacks come back here.
	 */
	private android.support.v4.app.Fragment fragment=this;
	private FrameLayout progressBar;
	/**
	 * Non-null while a password dialog is shown; showPasswordDialog uses it to refuse a second
	 * dialog and onDismissed clears it.
	 */
	private PasswordDialogFragment passwordDialog;

	/**
	 * Acts on the session status once the view exists. Status 1 or 3 starts the fetch, which hides
	 * the overlay when it finishes. Status 2 and unknown values leave the overlay up so
	 * passwordListener can act on a later status. Status 4 hides it and shows the network error
	 * message.
	 */
	private void refreshPasswordState() {
		switch (sessionManager.getSelectedStatus()) {
		case 1:
		case 3:
			fetchPrivateInfo();
			break;
		case 2:
			break;
		case 4:	// 通信エラー
			progressBar.setVisibility(View.GONE);
			showErrorDialog(getString(R.string.dialog_password_error_network));
			return;
		default:
			return;
		}
	}

	/**
	 * Builds a titleless one-button dialog with OK as the recommended button; setting this
	 * fragment as target routes the press to onDialogButton.
	 */
	private void showErrorDialog(String message) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(MessageDialogFragment.titleKey, null);
		bundle.putSerializable(MessageDialogFragment.messageKey, message);
		bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		bundle.putInt(MessageDialogFragment.typeKey, 1);
		bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
		MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "");
	}

	private DeviceSessionManager.StatusListener passwordListener = new DeviceSessionManager.StatusListener() {
		@Override
		public void onStatusChanged(int status, String hostName, int bitmask) {
			// Skips callbacks that arrive after the fragment has left its activity, when getString
			// and the views can no longer be used.
			if(getActivity()==null) return;
			if(isDetached()) return;
			// The status is forwarded only to an active dialog that reports view type 2, while
			// showPasswordDialog creates it with type 1.
			if(passwordDialog != null && passwordDialog.isActive()) {
				if(passwordDialog.getViewType() == 2) passwordDialog.handleState(status);
			}
            // While the overlay is visible the password state has not been resolved; status 1 or 3
            // starts a fetch, and any status then hides the overlay, so later callbacks skip this
            // block.
            if(progressBar.getVisibility() == View.VISIBLE){
                if(status == 1 || status == 3) {
                    fetchPrivateInfo(); // プライベート情報の取得処理
                }
                progressBar.setVisibility(View.GONE);
            }
		}
	};

	/**
	 * パスワードが設定されているかをチェックし、無ければ、
	 * 未設定の表示にする
	 */
	private void fetchPrivateInfo() {
		// The DLNA request blocks, so it runs on a new thread and every view update is posted back
		// to the UI thread.
		new Thread( new Runnable() {
			public void run() {
				String sessionId = ForDigaApplication.getInstance().getSessionId();
				DeviceSettings settings = DeviceHistory.getSelectedDevice();
				String location = settings.dlnaDevice.getPathSuffix();
				String port = settings.dlnaDevice.getPort();
				final GeneralInfoResponse response = new GeneralInfoResponse();
				// Without a path or a port no request is sent, and the overlay is left as it is.
				if (location == null || port == null) {
					return;
				}
				final String url = "http://" + sessionId + ":" + port + location;
				// A negative result means failure; the response object receives the result code
				// and the result value read below.
				final int result = DlnaManager.getInstance().requestDmpInfo(url, "PrivateInfo", response);
				// The activity may be gone by the time the blocking request returns.
				if(getActivity()==null) return;
				if(isDetached()) return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
					    progressBar.setVisibility(View.GONE);
						// A result code of 501 selects the unsupported-device message; any other
						// failure selects the network message.
						if (result < 0) {   // 取得に失敗した場合
							String errorMessage;
							if(response.getResultCode() == 501){ // この機器では対応していない場合
								errorMessage = getString(R.string.dialog_password_error_device);	
							}else{
								errorMessage = getString(R.string.dialog_password_error_network);
							}
							showErrorDialog(errorMessage);
							return;
						}
						// The returned value is compared, ignoring case, with the hashed,
						// private-prefixed general info of the device. On a mismatch the label
						// switches to the not-set text; on a match it keeps the value set in
						// onCreateView.
						if (!AppUtils.equalsIgnoreCaseSafe(response.getResult(), AppUtils.hashWithPrivatePrefix(settings.getGeneralInfo()))) {
							setPasswordText( getString(R.string.password_no_setting) ); // パスワードが設定されていない
						}
					}
				});
			}
		}).start();
	}


	/**
	 * パスワード設定、変更ダイアログを表示
	 */
	private synchronized void showPasswordDialog() {
		// Repeated taps while a dialog is open are ignored until onDismissed resets the field.
		if(passwordDialog == null) {
			passwordDialog = new PasswordDialogFragment();
	        passwordDialog.setTargetFragment(fragment, 0);
			Bundle bundle = new Bundle();
			bundle.putInt("viewType", 1);
			passwordDialog.setArguments(bundle);
			passwordDialog.show(getFragmentManager(), "");
		}
	}

	/**
	 * メッセージダイアログのボタン押下時のコールバック
	 */
	@Override
	public void onDialogButton(String tag, Dialog dialog, int id, Object obj) {
		// Handles every MessageDialogFragment that targets this fragment, which here means only
		// the error dialogs, so any button closes the dialog and leaves the screen.
		dialog.dismiss();
		 // ダイアログを閉じる
		android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            int count = fragmentManager.getBackStackEntryCount();
            // The pop is done only when the stack has entries; executePendingTransactions runs it
            // immediately instead of on a later pass of the main loop.
            if (count > 0) {
            	fragmentManager.popBackStack();
            	fragmentManager.executePendingTransactions();
            }
        }
	}

	/**
	 * Called only on the UI thread, from onCreateView and from the runnable posted by
	 * fetchPrivateInfo.
	 */
	public void setPasswordText(String str){
		passwordText.setText(str);
		passwordText.invalidate();
	}

	@Override
	public void onDismissed() {
		// Lets the next tap on the edit label open a new dialog.
		passwordDialog = null;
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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_password_text:	// パスワード設定、変更
			showPasswordDialog();
			// Status 4 is the communication-error state, so the session manager is asked to select
			// the device again while the dialog opens; the resulting status reaches the dialog
			// through passwordListener.
			if (sessionManager.getSelectedStatus() == 4) {
				sessionManager.selectDevice(application, settings);
			}
			break;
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

	/**
	 * フラグメントのビューが作成される時に呼ばれる。
	 *
	 * @param inflater
	 *            viewを「拡張」する為のLayout Inflater
	 * @param container
	 *            あれば、UIのレイアウト
	 * @param savedInstanceState
	 *            あれば、前のインスタンスからの保存状態
	 * @return FragmentのUIを表す View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// メインレイアウトを登録
		View view = inflater.inflate(R.layout.fragment_private_setting, container, false);
		// container must be non-null here; its width at inflation time sets the slide distance.
		screenWidth = container.getWidth();
		
		progressBar = (FrameLayout) view.findViewById(R.id.progressBar);
		// The overlay stays up until a status or a fetch result hides it.
		progressBar.setVisibility(View.VISIBLE);
		
		deviceName = (TextView) view.findViewById(R.id.device_name);
		
		// 選択中のデバイス名を表示する
		DeviceSettings settings = DeviceHistory.getSelectedDevice();
		if(settings != null) {
			String name = settings .dlnaDevice.getName();
			deviceName.setText(getString(R.string.auto_reserve_setting_device_name, name));
		}
		
		privateInduction = (TextView) view.findViewById(R.id.private_induction);
		// The string resource receives an opening anchor tag with the FAQ URL and the closing tag
		// as arguments; newlines become <BR> because HTML parsing collapses them.
		Spanned spanned = AppUtils.fromHtml(
				getString(R.string.edit_password_description, String
						.format("<a href=%s>",
								UrlConstants.getDiga3Faq2Url()), "</a>")
						.replace("\n", "<BR>"));
		// Without LinkMovementMethod the anchor would be styled but not clickable.
		privateInduction.setMovementMethod(LinkMovementMethod.getInstance());
		privateInduction.setText(spanned);
		
		passwordText = (TextView) view.findViewById(R.id.password); // パスワード
		// Shows the stored general info as is when present, otherwise the not-set text;
		// fetchPrivateInfo can replace it later.
		if ( (settings != null) && (settings.getGeneralInfo() != null) ) {
			setPasswordText(settings.getGeneralInfo());
		} else{
			setPasswordText(getString(R.string.password_no_setting));
		}
		
		editPasswordText = (TextView) view.findViewById(R.id.edit_password_text); // パスワード変更
		editPasswordText.setOnClickListener(this);
		
		// Defers the status check by 200 ms; if the fragment has lost its activity by then,
		// nothing happens.
		new Handler().postDelayed(new Runnable() {
			@Override 
			public void run() {
				if(getActivity()==null) return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshPasswordState();
					}
				});
			}
		}, 200L);
		
		return view;
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		showTitle(getString(R.string.edit_password_title));
		// パスワード表示用
		if(!application.isPaused()) {
			// Registration and selection are skipped while the application is paused; onStop
			// applies the same check for the matching removal.
			sessionManager.addStatusListener(sessionManager.getSelectedStatus(), passwordListener);
			sessionManager.selectDevice(application, settings);
		}
	}

	@Override
	public void onStop() { 
		super.onStop();
		showTitle(getString(R.string.photo_title));
		// パスワード表示用
		if(!application.isPaused()) {
			// Mirrors onStart by unregistering the application context and removing the listener.
			sessionManager.unregisterContext(application);
			sessionManager.removeStatusListener(passwordListener);
		}
	}
}
