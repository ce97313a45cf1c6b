/*
 * Runs a multi-step device registration wizard inside one fragment: a description screen, a
 * 9-digit number input, a name input, a confirmation screen and a finish screen, each pushed as a
 * child fragment onto the input area with its own back stack entry. The shared `step` field drives
 * it: it selects the radio indicator, tells moveStep which screen to open next, and tells the Next
 * button which PairingInfo field to fill. The nested fragments reach this state through weak owner
 * references. The host activity receives the number and name through PairingListener and answers
 * through onPairingResult, which either opens the finish screen or shows PairingErrorDialog.
 * Validation messages go through a Handler that shows one alert at a time, and every child push or
 * pop restarts base-class polling with a task that reports the current step.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 機器登録
 * 
 */
public class PairingFragment extends ListenableFragment {
	// 入力画面ステップ
	public int step;

	/**
	 * All five screens are rebuilt in onCreateView. The description and finish screens share
	 * DescriptionFragment, and the number and name screens share InputFragment with different
	 * input types.
	 */
	public DescriptionFragment descriptionFragment;     // 説明画面
	public InputFragment numberInputFragment;           // 登録番号入力画面
	public InputFragment nameInputFragment;             // 機器名入力画面
	public CheckPairingFragment checkFragment;          // 登録内容確認画面
	public DescriptionFragment finishFragment;          // 登録完了画面

	// リスナー
	private PairingFragment.PairingListener listener;

	/**
	 * Both URLs are resolved once, when the class is initialised. Every hyperlink match on the
	 * description screens points to the first URL, and every match on the input screens to the
	 * second.
	 */
	private final static String descriptionLinkUrl = UrlConstants.getDigaSupportUrl();
	private final static String inputLinkUrl = UrlConstants.getDiga5SupportUrl();
	//機器登録の名称のmax文字数
	private static int maxNameBytes = 22;

	// インタフェース
	public interface PairingListener {
		// 番号登録完了通知
		void onNumberRegistered(String strNumber);
		// 修正リクエスト時
        void onCorrectRequested(String strNumber, String strName);
	}

	// 入力内容を保持するクラス
	public class PairingInfo {
		/**
		 * Both fields stay null until the matching input screen's Next button stores the typed
		 * text; the confirmation screen and onPairingResult read them back.
		 */
		String number;  // 登録番号
		String name;    // 機器名
		PairingInfo() {
			number = null;
			name = null;
		}
	}

	/**
	 * インディケーター設定
	 */
	private void initIndicators() {
		// ラジオボタンの配列として使用
		indicatorGroup.setOrientation(RadioGroup.HORIZONTAL);
		indicatorGroup.setGravity(Gravity.CENTER);
		// There are exactly four buttons, indices 0–3, matching the step values passed to
		// selectIndicator. The finish screen (step 4) hides the group instead of selecting a fifth
		// button.
		for (int j = 0; j < 4; j++) {
			RadioButton rbtn = new RadioButton(getActivity().getApplicationContext());
			// 4つのボタン
			rbtn.setButtonDrawable(R.drawable.indicator_pairing);
			// The buttons are not clickable, so the indicator only mirrors step and cannot be used
			// to jump between screens.
			rbtn.setClickable(false);
			indicatorGroup.addView(rbtn);
		}
	}

	// 入力情報
	private PairingFragment.PairingInfo pairingInfo;

	private void startPairing() {
		// Returns early when polling is already active, so a repeated call leaves the running task
		// in place.
		if (isPollingActive()) {
			return;
		}

		// Prepares base-class polling in this order: state, target id, active flag, timer, then
		// the task that reports the current step.
		setState(1);
		setTargetId(getClass().getSimpleName());
		setActive(true);
		createTimer();
		setPollTask(new ConnectionCheckTask());
	}

	/**
	 * 機器登録からエラーが返った時に表示するダイアログ
	 */
	private PairingFragment.PairingErrorDialog errorDialog;

	// エラーダイアログ表示
	private void showError(String errCode, String message){
		// One dialog instance is reused. Its message and action code are overwritten before each
		// show, and its OK handler later acts on that code.
		errorDialog.setMessage(message);
		errorDialog.setActionCode(errCode);
		errorDialog.setOwner(owner);
		errorDialog.show(getFragmentManager(), null);
	}

	// インジケータを選択する
	private void selectIndicator(int step) {
		// step must be 0–3, because only four children exist.
		RadioButton rbtn = (RadioButton) indicatorGroup.getChildAt(step);
		rbtn.setChecked(true);
	}

	// Shift_JISの第1バイトの範囲か判定
	private boolean isSjisLeadByte(int c) {
		// Only lead bytes 0x81–0x84, 0x88–0x9F and 0xE0–0xEA are accepted; any other byte goes to
		// the single-byte checks in isValidName.
		return ((0x0081 <= c) && (c <= 0x0084)) ||
				((0x0088 <= c) && (c <= 0x009f)) ||
				((0x00e0 <= c) && (c <= 0x00ea));
	}

	// 第1バイトが0x88の場合の第2バイトの範囲か判定
	private boolean isSjisUpperLeadByte(int c) {
		// This narrower trail range, 0x9F–0xFC, is used only when the lead byte is exactly 0x88.
		return ((0x009f <= c) && (c <= 0x00fc));
	}

	/**
	 * 入力された名前が制限内に収まっているかの判定
	 */
	private boolean fitsNameLength(String nameText) {
		int bytesCount = 0;
		try {
			// The length is counted in MS932 bytes, not characters. Eleven double-byte characters
			// give 22 bytes and fit; 23 single-byte letters give 23 bytes and do not.
			bytesCount = nameText.getBytes("MS932").length;
		} catch (UnsupportedEncodingException e) {
			// If the encoding is unavailable, the name counts as too long, which keeps Next
			// disabled.
			return false;
		}
		return bytesCount <= maxNameBytes;
	}

	// 使用できない文字の位置
	private int charIndex = 0;

	// 第2バイトの範囲か判定
	private boolean isSjisTrailByte(int c) {
		// These are the general trail ranges, 0x40–0x7E and 0x80–0xFC, used for every lead byte
		// except 0x88.
		return ((0x0040 <= c) && (c <= 0x007E)) ||
				((0x0080 <= c) && (c <= 0x00fc));
	}

	/**
	 * 入力された名前が使用可能な文字かどうかを判定
	 * MS932に限定して判定する
	 */
	private boolean isValidName(String nameText) throws UnsupportedEncodingException {
		// 先頭が「〜」(0x301c)の場合は使用可能とする
		String char301c = Integer.toHexString(nameText.charAt(0));
		// A leading U+301C is skipped, and charIndex starts at the same offset so that error
		// positions stay relative to the full input. An empty name makes charAt(0) throw, and the
		// caller treats that as invalid.
		int start = 0;
		if(char301c.equals("301c")) {
			start = 1;
		}

		// String.getBytes replaces characters that MS932 cannot encode with the byte 0x3F, which
		// the single-byte branch below detects.
		byte[] bytesName = nameText.substring(start).getBytes("MS932");

		// uflag is recomputed on every iteration from the current byte, so it is true only when
		// this character's lead byte is 0x88.
		boolean uflag = false;
		charIndex = start;
		int idx = start;
		// i walks bytes and idx walks input characters. charIndex counts only characters that
		// passed, so on failure it holds the position of the failing one.
		for (int i = 0; i < bytesName.length; ++i, ++idx) {
			// 符号なしbyteに変換(Javaではbyteは常に符号付き)
			int c = bytesName[i] & 0xff;
			// 第1バイトが0x88の場合は第2バイトの範囲が異なる
			uflag = (0x0088 == c);
			if (isSjisLeadByte(c)) {
				// 第2バイトが無い
				if (bytesName.length <= i+1) {
					// A lead byte at the very end of the array has no trail byte, so the name is
					// rejected.
					return false;
				}
				// 第2バイトの判定
				int trailCode = bytesName[i+1] & 0xff;
				if (uflag) {
					if (!isSjisUpperLeadByte(trailCode)) {
						return false;
					}
				} else {
					if (!isSjisTrailByte(trailCode)) {
						return false;
					}
				}
				// The two bytes are combined into one 16-bit code. For example, lead 0x88 with
				// trail 0xA0 gives 0x88A0, which lies in the second allowed range; two adjacent
				// ranges together cover 0x889F–0x9FFC.
				int strcode = trailCode | (c << 8);
				// code正当性判定
				if (!(((0x8140<=strcode)&&(strcode<=0x84fe))
						||
						((0x889f<=strcode)&&(strcode<=0x989e))
						||
						((0x989f<=strcode)&&(strcode<=0x9ffc))
						||
						((0xe040<=strcode)&&(strcode<=0xeafc))
				)) {
					return false;
				}
				// Skips the trail byte that was just checked, so a double-byte character uses two
				// bytes but advances idx and charIndex only once.
				++i;
			} else {
				// 変換できない文字は"?"になる
				if ((0x003f == c) && ('?' != nameText.charAt(idx))) {
					// A 0x3F byte passes only when the input really contains '?' at that position.
					// For "AB?", the bytes 0x41 0x42 0x3F pass because charAt(2) is '?'.
					return false;
				}
				// 半角英数記号・半角カナのみ使用可能
				if (((32 <= c) && (c <= 126)) ||
						((161 <= c) && (c <= 223))) {
				} else {
					// Single bytes must be printable ASCII (0x20–0x7E) or half-width katakana
					// (0xA1–0xDF); control bytes and everything else fail.
					return false;
				}
			}
			// Reached only after the current character passed every check.
			charIndex++;
		}

		return true;
	}

	/**
	 * 子フラグメントをポップする(アニメーションを実行)
	 */
	public void popChildFragment() {
		// After the pop below runs immediately, two consecutive calls remove two screens, which
		// the confirmation screen's fix button and the error dialog rely on. This method never
		// changes step, so callers adjust it themselves.
		final FragmentManager fm = getChildFragmentManager();

		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		fm.popBackStack();
		fm.executePendingTransactions();
		// Polling restarts after every child change, in the same way as replaceInputArea.
		resumePolling();
	}

	public void onPairingResult(int result, String errCode, String message) {
		// A result of 1 means success. The call comes from the confirmation screen at step 3, so
		// moveStep opens the finish screen and raises step to 4, and then the host is given the
		// number.
		if (result == 1) {
			moveStep(step, true);
			listener.onNumberRegistered(pairingInfo.number);
		} else {
			// Without both a code and a message, the error falls back to "-1" with a network-error
			// text, which handleResult treats as "stay on this screen".
			if (errCode != null && message != null) {
				showError(errCode, message);
			} else {
				showError("-1", getResources().getString(R.string.dialog_error_network_error));
			}
		}
		// The progress dialog shown by the register button is dismissed on both success and
		// failure.
		progressDialog.dismiss();
	}

	@Override
	public void resumePolling() {
		// Each restart gets a fresh ConnectionCheckTask instance.
		super.restartPolling(new ConnectionCheckTask());
	}

	// 該当のステップへ移動する
	public void moveStep(int nextStep, boolean addBackStack) {
		// Going forward, nextStep is the current step. Each branch increments step, selects the
		// indicator and pushes the next screen: 0 opens number input (step 1), 1 opens name input
		// (2), 2 opens confirmation (3), 3 opens finish (4).
		if (addBackStack) {
			if (nextStep == 0) {
				step++;
				selectIndicator(step);
				numberInputFragment.setOwner(owner);
				replaceInputArea(numberInputFragment);
			} else if (nextStep == 1) {
				step++;
				selectIndicator(step);
				nameInputFragment.setOwner(owner);
				replaceInputArea(nameInputFragment);
			} else if (nextStep == 2) {
				step++;
				selectIndicator(step);
				checkFragment.setOwner(owner);
				replaceInputArea(checkFragment);
			} else if (nextStep == 3) {
				step++;
				// The finish screen hides the indicator, the title and the back button, so Done is
				// the only way out.
				indicatorGroup.setVisibility(View.INVISIBLE);
				finishFragment.setOwner(owner);
				replaceInputArea(finishFragment);

				titleView.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
			} else {
				// 登録完了画面からは前の画面に戻る
				FragmentManager manager = getFragmentManager();
				// At step 4 (Done on the finish screen), the whole wizard is popped from the
				// parent's back stack.
				manager.popBackStack();
			}
		} else{
			// Going back from step 0 leaves the wizard. From any later step, step is decremented
			// and one child is popped, so step 2 returns to the number input at step 1.
			if (nextStep == 0) {
				// 説明画面からは前の画面に戻る
				FragmentManager manager = getFragmentManager();
				manager.popBackStack();
			} else {
				step--;
				selectIndicator(step);
				popChildFragment();
			}
		}
	}

	/**
	 * 子フラグメントを差し替える(アニメーションを実行)
	 */
	public void replaceInputArea(Fragment f) {
		final FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// add, not replace, keeps earlier screens in the container underneath, and they show again
		// when the top one is popped. addToBackStack lets popChildFragment undo exactly this
		// transaction.
		ft.add(R.id.input_area, f);
		ft.addToBackStack(null);
		ft.commit();

		// Running the commit now means the back stack already holds the entry before polling
		// restarts or a later pop runs.
		fm.executePendingTransactions();
		resumePolling();
	}

	// リスナー登録
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Attach fails with an exception unless the activity passes this check and can also be
		// cast to PairingListener.
		if (! (activity instanceof BaseFragment.Listener)) {
			throw new UnsupportedOperationException("Listener is not Implementation.");
		}
		listener = (PairingFragment.PairingListener) activity;
	}

	// アニメーション設定
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// スライドイン
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			// On open, the entering view slides from x = width to 0 over 200 ms. width is the
			// container width stored in onCreateView, so a value of 0 gives no visible movement;
			// all other combinations fall back to super.
			if (enter) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x", width, 0);
				anim.setDuration(200);
				return anim;
			}
		} // スライドアウト
		else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			// On close, the exiting view slides from 0 out to x = width.
			if (!enter) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x", 0, width);
				anim.setDuration(200);
				return anim;
			}
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pairing_input, container, false);

		// container must be non-null here. Its width becomes the slide distance for this
		// fragment's own animator.
		width = container.getWidth();

		// 入力情報
		pairingInfo = new PairingFragment.PairingInfo();

		// エラーダイアログ
		errorDialog = new PairingFragment.PairingErrorDialog();
		// owner is this fragment itself, so each child and the dialog hold weak references back to
		// it.
		errorDialog.setOwner(owner);

		// ステップごとのフラグメント設定
		// 説明画面
		descriptionFragment = new DescriptionFragment();
		// The description screen gets top text, an image, linked bottom text and a Next label.
		descriptionFragment.setContent(
				getString(R.string.restrict_description_top),
				R.drawable.table_setting_remotepairing,
				getString(R.string.restrict_description_bottom),
				getString(R.string.next));
		descriptionFragment.setOwner(owner);
		// 登録番号入力画面
		numberInputFragment = new InputFragment();
		// Input type 0 makes a centred numeric field capped at 9 digits.
		numberInputFragment.setContent(
				getString(R.string.regist_number),
				getString(R.string.regist_number_description_top),
				Integer.valueOf(0),
				getString(R.string.regist_number_description_bottom),
				getString(R.string.next));
		numberInputFragment.setOwner(owner);
		// 機器名入力画面
		nameInputFragment = new InputFragment();
		// Input type 1 makes a text field whose Next button depends on the MS932 byte limit and
		// the character check.
		nameInputFragment.setContent(
				getString(R.string.register_name),
				getString(R.string.register_name_description_top),
				Integer.valueOf(1),
				getString(R.string.register_name_description_bottom),
				getString(R.string.next));
		nameInputFragment.setOwner(owner);
		// 登録内容確認画面
		checkFragment = new CheckPairingFragment();
		checkFragment.setOwner(owner);
		// 登録完了画面
		finishFragment = new DescriptionFragment();
		// The device count is read once, when this view is built, and formatted into the finish
		// text.
		String deviceCount = String.valueOf(DeviceHistory.getDeviceCount());
		String registFinishedText = String.format(getString(R.string.regist_finish), deviceCount);
		// The finish screen passes 0 as its image and null as its bottom text, so the bottom text
		// view is hidden.
		finishFragment.setContent(registFinishedText, 0, null, getString(R.string.done));
		finishFragment.setOwner(owner);

		// progressDialog exists only from here on; the Handler and the child buttons call it.
		progressDialog = new LoadingDialog(getActivity());

		// step resets to 0 on every view creation. The indicator group is filled before
		// selectIndicator(0) reads child 0.
		step = 0;
		indicatorGroup = (RadioGroup) (view.findViewById(R.id.indicator_pairing));
		initIndicators();
		selectIndicator(step);

		// The pattern must be compiled before any child view is built, because child views read it
		// through their owner.
		hyperlinkPattern = Pattern.compile(getString(R.string.hyperlink_character));

		// 初期画面として機器登録の説明画面を表示
		replaceInputArea(descriptionFragment);

		titleView = (TextView) view.findViewById(R.id.device_regist_title);

		backButton = (ImageView) view.findViewById(R.id.back_img);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back calls moveStep with false: at step 0 it leaves the wizard, otherwise it
				// goes back one screen.
				moveStep(step, false);
			}
		});

		// ペアリング開始
		startPairing();
		// schedulePolling runs after startPairing has set up the timer and task.
		schedulePolling();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		resetPolling();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Polling is cancelled whenever the fragment stops and reset when it detaches.
		cancelPolling();
	}

	/**
	 * ポーリング時に実行するタスク
	 */
	private class ConnectionCheckTask extends TimerTask {
		@Override
		public void run() {
			// Acts only while the base class reports a pending poll. It then sends the current
			// step to analytics and marks the poll as sent.
			if (isPollingPending()) {
				AnalyticsTracker.getInstance().trackPairingRegistStep(step);
				setSent(true);
			}
		}
	}

	/**
	 * 確認フラグメント
	 */
	public static class CheckPairingFragment extends ListenableFragment{
		/**
		 * width stays 0 until onCreateView stores the container width, and it is used as the slide
		 * distance.
		 */
		private int width = 0;

		/**
		 * A weak reference, so this child does not keep PairingFragment alive; every owner.get()
		 * here assumes the parent still exists.
		 */
		private WeakReference<PairingFragment> owner = null;

		public void setOwner(PairingFragment owner){
			this.owner = new WeakReference<>(owner);
		}

		// アニメーション設定
		@Override
		public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
			return createSlideAnimator(transit, enter, nextAnim, width);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.pairing_input_check_view, container, false);

			width = container.getWidth();

			TextView topDescription = (TextView) view.findViewById(R.id.check_number);
			// Uses the same device-count source as the finish text, formatted into the
			// check_number_in_frame string.
			topDescription.setText(String.format(getString(R.string.check_number_in_frame), String.valueOf(DeviceHistory.getDeviceCount())));


			TextView correctNumber = (TextView) view.findViewById(R.id.check_number_output);
			// Shows the number and name saved by the two input screens.
			correctNumber.setText(owner.get().pairingInfo.number);

			TextView correctName = (TextView) view.findViewById(R.id.check_name_output);
			correctName.setText(owner.get().pairingInfo.name);

			// 修正ボタン
			TextView backTextView = (TextView) view.findViewById(R.id.back_fix);
			backTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 登録番号入力画面まで戻す
					owner.get().popChildFragment();
					// The first pop removes this confirmation screen and the second removes name
					// input, leaving number input. step is set to 1 directly because
					// popChildFragment leaves it unchanged.
					owner.get().popChildFragment();
					owner.get().step = 1;
					owner.get().indicatorGroup.setVisibility(View.VISIBLE);
					owner.get().selectIndicator(owner.get().step);
				}
			});

			// "登録"ボタン
			TextView nextTextView = (TextView) view.findViewById(R.id.go_correct);
			nextTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress dialog stays up until onPairingResult dismisses it.
					owner.get().progressDialog.show();
					// The host performs the registration and reports the outcome through
					// onPairingResult.
					owner.get().listener.onCorrectRequested(owner.get().pairingInfo.number, owner.get().pairingInfo.name);
				}
			});

			return view;
		}
	}

	/**
	 * エラーダイアログ
	 */
	public static class PairingErrorDialog extends BaseDialogFragment {
		AlertDialog.Builder dialogBuilder;
		private WeakReference<PairingFragment> owner = null;
		/**
		 * actionCode must be non-null when OK is pressed, because handleResult calls equals on it;
		 * showError passes either a checked non-null code or "-1".
		 */
		String actionCode = null;
		String message = null;

		public void setOwner(PairingFragment owner){
			this.owner = new WeakReference<>(owner);
		}

		public void setMessage(String msg) { message = msg; }
		public void setActionCode(String code) { actionCode = code; }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialogBuilder = new AlertDialog.Builder(getActivity());
			// Not cancelable, so OK is the only way to close it and every close goes through
			// handleResult.
			setCancelable(false);

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_custom_single_button, null);
			dialogBuilder.setView(view);

			TextView messageTextView = (TextView) view.findViewById(R.id.message);
			messageTextView.setText(message);

			TextView okButton = (TextView) view.findViewById(R.id.positive);

			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleResult(actionCode);
				}
			});

			return dialogBuilder.create();
		}

		/**
		 * ペアリング処理の結果に応じて必要な処理をする
		 */
		private void handleResult(String actionCode) {
			// 登録番号入力画面まで戻す
			if (actionCode.equals("F3030024"))
			{
				// This code returns to the number input in the same way as the confirmation
				// screen's fix button: two pops, step set to 1, indicator shown.
				owner.get().popChildFragment();
				owner.get().popChildFragment();
				this.dismiss();
				owner.get().step = 1;
				owner.get().indicatorGroup.setVisibility(View.VISIBLE);
				owner.get().selectIndicator(owner.get().step);
			} else if (actionCode.equals("-1")) {
				// 画面はそのまま
			}
			else {
				// Any code other than "-1" and the one above pops the wizard from the parent's
				// back stack.
				FragmentManager manager = getFragmentManager();
				manager.popBackStack();
			}
			// Runs for every code, so the dialog always closes after OK.
			this.dismiss();
		}
	}

	/**
	 * 説明画面のフラグメント
	 */
	public static class DescriptionFragment extends ListenableFragment{
		private int width = 0;
		private String titleText;
		private int imageResId;
		private String bottomText;
		private String buttonLabel;
		/**
		 * Time of the last accepted click, passed to isDebounceElapsed to ignore rapid repeat
		 * taps.
		 */
		private long lastClickTime = 0;

		private WeakReference<PairingFragment> owner = null;

		public void setOwner(PairingFragment owner){
			this.owner = new WeakReference<>(owner);
		}

		/**
		 * setContent must run before the view is created, because the values are read only in
		 * onCreateView.
		 */
		public void setContent(String titleText, int imageResId, String bottomText, String buttonLabel) {
			this.titleText = titleText;
			this.imageResId = imageResId;
			this.bottomText = bottomText;
			this.buttonLabel = buttonLabel;
		}

		// アニメーション設定
		@Override
		public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
			return createSlideAnimator(transit, enter, nextAnim, width);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// 表示テキスト・画像の設定
			View view = inflater.inflate(R.layout.pairing_description_view, container, false);

			width = container.getWidth();

			TextView topDescription = (TextView) view.findViewById(R.id.description_top);
			topDescription.setText(titleText);

			ImageView descriptionImage = (ImageView) view.findViewById(R.id.description_image);
			// This first full decode only tests whether the resource decodes; a null result clears
			// the image instead.
			Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), imageResId);
			if (originalBitmap != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// A bounds-only decode fills outWidth and outHeight without loading pixels, so b
				// is null at this point.
				Bitmap b = BitmapFactory.decodeResource(getResources(), imageResId, options);
				DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics();
				// Example: a 2160×1200 image on a 1080×1920 display gives ratios 2.0 and 0.625, so
				// the max is 2.0 and inSampleSize is 2, decoding at 1080×600. An image smaller
				// than the display floors to 0, which BitmapFactory treats as 1.
				float sample = Math.max(options.outWidth / (float) metrics.widthPixels, options.outHeight / (float) metrics.heightPixels);
				options.inSampleSize = (int) Math.floor(Float.valueOf(sample).doubleValue());
				options.inJustDecodeBounds = false;
				b = BitmapFactory.decodeResource(getResources(), imageResId, options);
				descriptionImage.setImageBitmap(b);
			} else {
				descriptionImage.setImageBitmap(null);
			}

			TextView bottomDescription = (TextView) view.findViewById(R.id.description_bottom);
			// A null bottom text (the finish screen) hides the view rather than showing empty
			// text.
			if (bottomText != null) {
				bottomDescription.setText(bottomText);

				Linkify.TransformFilter filter = new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String url) {
						return descriptionLinkUrl;
					}
				};
				// Every pattern match becomes a link; the filter ignores the matched text and
				// returns the same URL for each one.
				Linkify.addLinks(bottomDescription, owner.get().hyperlinkPattern, descriptionLinkUrl, null, filter);
			} else {
				bottomDescription.setVisibility(View.GONE);
			}

			// 次へボタン
			TextView button = (TextView) view.findViewById(R.id.next_button);
			button.setText(buttonLabel);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks inside the debounce interval are dropped and do not update
					// lastClickTime.
					if (!isDebounceElapsed(lastClickTime)) {
						return;
					}
					lastClickTime = System.currentTimeMillis();

					// The current step decides the action: 0 opens number input, 4 leaves the
					// wizard.
					owner.get().moveStep(owner.get().step, true);
				}
			});
			return view;
		}
	}

	/**
	 * 入力画面のフラグメント
	 */
	public static class InputFragment extends ListenableFragment{
		// 授受する内容
		private String titleText;
		private String descriptionText;
		/**
		 * A null inputType hides the field, 0 makes it numeric and any other value makes it text.
		 */
		private Integer inputType;
		private String bottomText;
		private String buttonLabel;

		private int width = 0;
		private long lastClickTime = 0;

		private WeakReference<PairingFragment> owner = null;

		public void setOwner(PairingFragment owner){
			this.owner = new WeakReference<>(owner);
		}

		private void matchLineCounts(TextView topDescription, TextView bottomDescription) {
			if (topDescription != null && bottomDescription != null) {
				// Both descriptions are fixed to the larger line count so they take the same
				// height. For example, 2 and 3 lines fix both at 3; if either view is null,
				// nothing changes.
				int lineCount = Math.max(topDescription.getLineCount(), bottomDescription.getLineCount());
				topDescription.setMaxLines(lineCount);
				topDescription.setMinLines(lineCount);
				bottomDescription.setMaxLines(lineCount);
				bottomDescription.setMinLines(lineCount);
			}
		}

		// inputType: 0は番号入力、1はテキスト入力
		public void setContent(String titleText, String descriptionText, Integer inputType, String bottomText, String buttonLabel) {
			this.titleText = titleText;
			this.descriptionText = descriptionText;
			this.inputType = inputType;
			this.bottomText = bottomText;
			this.buttonLabel = buttonLabel;
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// getView is null until the view is created, and then there is nothing to adjust.
			if (getView() != null) {
				TextView topDescription = (TextView) getView().findViewById(R.id.description_top);
				TextView bottomDescription = (TextView) getView().findViewById(R.id.description_bottom);
				matchLineCounts(topDescription, bottomDescription);
			}
		}

		// アニメーション設定
		@Override
		public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
			return createSlideAnimator(transit, enter, nextAnim, width);
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// 表示テキスト・画像の設定
			View view = inflater.inflate(R.layout.pairing_input_view, container, false);

			width = container.getWidth();

			TextView topTitle = (TextView) view.findViewById(R.id.input_title);
			if (topTitle != null) {
				topTitle.setText(titleText);
			} else {
				topTitle.setVisibility(View.INVISIBLE);
			}

			final TextView topDescription = (TextView) view.findViewById(R.id.description_top);
			if (topDescription != null) {
				topDescription.setText(descriptionText);
			} else {
				topDescription.setVisibility(View.GONE);
			}

			final EditText input = (EditText) view.findViewById(R.id.edittext_input);
			if (inputType != null) {
				// Input type 0: numeric keyboard, centred, with the length filter stopping input
				// at 9 characters.
				if (inputType == 0) {
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					input.setGravity(Gravity.CENTER);
					// 登録番号は最大9桁
					input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
				} else {
					// Any other non-null type gives plain text input.
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					input.setGravity(Gravity.CENTER);
				}
			} else {
				input.setVisibility(View.GONE);
			}

			final TextView bottomDescription = (TextView) view.findViewById(R.id.description_bottom);
			if (bottomDescription != null) {
				bottomDescription.setText(bottomText);

				Linkify.TransformFilter filter = new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher matcher, String url) {
						return inputLinkUrl;
					}
				};
				// Same linking as the description screen, but every match points to inputLinkUrl.
				Linkify.addLinks(bottomDescription, owner.get().hyperlinkPattern, inputLinkUrl, null, filter);
			} else {
				bottomDescription.setVisibility(View.INVISIBLE);
			}

			// 次へボタン
			final TextView nextButton = (TextView) view.findViewById(R.id.next_button);
			// The step field, not the input type, decides which value is saved.
			nextButton.setText(buttonLabel);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isDebounceElapsed(lastClickTime)) {
						return;
					}
					lastClickTime = System.currentTimeMillis();

					// Step 1 stores the number and step 2 stores the name; any other step does
					// nothing.
					if (owner.get().step == 1) {
						// Clearing focus triggers the focus listener below, which hides the
						// keyboard.
						input.clearFocus();
						owner.get().pairingInfo.number = input.getText().toString();
					} else if (owner.get().step == 2) {
						input.clearFocus();
						owner.get().pairingInfo.name = input.getText().toString();
						final ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
						// Exactly 15 saved devices blocks the name step with the max-device
						// message, and the wizard does not advance.
						if (devices != null && devices.size() == 15) {
							owner.get().progressDialog.dismiss();
							Message message = Message.obtain();
							message.obj = getResources().getString(R.string.error_max_regist_device);
							owner.get().messageHandler.sendMessage(message);
							return;
						} else {
                    		boolean isCorrectInput = false;
                    		//機器名入力の時にエラーが起きた場合の処理
                    		try {
								// Any exception counts as invalid, including the one thrown for an
								// empty name.
								isCorrectInput = owner.get().isValidName(input.getText().toString());
							} catch (Exception e) {
								isCorrectInput = false;
							}
                    		if (!isCorrectInput) {
                    			Message message = Message.obtain();
                    			// charIndex is 0-based and shown 1-based: a failure on the first
                    			// character shows "1".
                    			message.obj = getString(R.string.edit_title_containing_irregular_character, String.valueOf(owner.get().charIndex + 1));
								owner.get().messageHandler.sendMessage(message);
								return;
                    		}
                        }
					} else {
						return;
					}
					// Moves forward: step 1 opens name input, step 2 opens confirmation.
					owner.get().moveStep(owner.get().step, true);
				}
			});

			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
					boolean fillText = false;
					String inputText = input.getText().toString();
					int numberLength = inputText.length();
					// Re-evaluated after every edit. inputType is unboxed here, and only types 0
					// and 1 change the button.
					switch (inputType) {
					case 0:
						// Only exactly 9 characters enable Next; the length filter prevents more.
						if (numberLength == 9) {//番号入力は9桁
							fillText = true;
						}
						break;
					case 1:
						//名前入力は22バイトが制限
						if (0 < numberLength && owner.get().fitsNameLength(input.getText().toString())) {
							fillText = true;
						}
						break;
					default:
						// Any other type leaves the button state unchanged.
						return;
					}

					if (fillText) {
						nextButton.setAlpha(1.0f);
						nextButton.setEnabled(true);
					} else {
						// A disabled button is shown at 40% opacity.
						nextButton.setAlpha(0.4f);
						nextButton.setEnabled(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});

			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// The keyboard is hidden whenever the field loses focus, including the
						// clearFocus calls in the Next handler.
						InputFragment.super.hideKeyboard(input);
					}
				}
			});

			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					// Runs on every layout pass, so the two descriptions stay equal in height when
					// the text wraps differently.
					matchLineCounts(topDescription, bottomDescription);
				}
			});
			return view;
		}
	}

	// タイトル
	private TextView titleView;

	// デフォルトのエラーコード
	private final String defaultCode = "-1";
	// 画面幅
	private int width = 0;

	// インジケータ
	private RadioGroup indicatorGroup;

	// 戻るボタン
	private ImageView backButton;

	// ダイアログの表示制御用Handler
	private Handler messageHandler;

	// 通信中のインジケータ用ダイアログ
	private LoadingDialog progressDialog = null;

	// メッセージ表示ダイアログ
	private AlertDialog.Builder dialogBuilder = null;

	// 自フラグメントへの参照　各サブフラグメントで利用
	private PairingFragment owner = this;

	// ハイパーリンクパターン
	private Pattern hyperlinkPattern;

	public PairingFragment() {
        super();
		// メッセージ表示ダイアログ
        dialogBuilder = null;
        // Handler() without arguments binds to the Looper of the thread that constructs the
        // fragment. Messages carry the text to show as a String in obj.
        messageHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			String message = (String) msg.obj;
    		    // ダイアログを表示
                if (dialogBuilder == null) {
                	// A non-null dialogBuilder means a message dialog is already showing, and
                	// while it is, new messages are dropped. Otherwise the progress dialog is
                	// dismissed before the alert appears.
                	progressDialog.dismiss();
                	dialogBuilder = new AlertDialog.Builder(getActivity());
	   		  	    dialogBuilder.setMessage(message);
	    		    dialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
	    		    		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Pressing OK clears the builder, so the next message can show a
								// new dialog.
								dialogBuilder = null;
							}
						}
	    		    );
	    		    AlertDialog dialog = dialogBuilder.show();
	    		    // Touches outside the dialog do not close it, so OK is the path that resets
	    		    // dialogBuilder.
	    		    dialog.setCanceledOnTouchOutside(false);
                }
            }
        };
    }
}
