/*
 * Shows a menu of setting rows and opens the matching settings fragment for the tapped row through
 * onItemUpdated. Row taps are debounced. While the application is paused, the automatic download
 * and favorite auto-reserve rows call closeFullScreenPopup on the host activity instead, when it
 * implements RecordSettingListener. onCreateView sets the application reference that onClick
 * relies on, hides the WAL row and makes the Back key pop the back stack.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

/**
 * 録画設定メインメニュー。
 * ここに表示されている設定メニューに対応するフラグメントを呼び出す
 *  -自動ダウンロード設定
 *  -WAL設定
 *  -バックグラウンド再生設定
 *  -お気に入り自動予約
 *  -アプリ設定
 */
public class RecordSettingFragment extends BaseFragment implements View.OnClickListener {
	
	
	// コールバック用IF定義
	public interface RecordSettingListener {
		void closeFullScreenPopup();		// 戻る
	}

	/**
	 * Null until onCreateView; onClick reads it, and clicks can only come from rows created there.
	 */
	private ForDigaApplication application = null;
	private int screenWidth = 0;
	/**
	 * Time of the last accepted tap, checked by isDebounceElapsed.
	 */
	private long lastClickTime = 0;


	private RecordSettingListener listener = null;

	/**
	 * Does nothing when the activity does not implement the interface.
	 */
	private void notifyListenerBack() {
		if( listener != null) {			// 戻る
			listener.closeFullScreenPopup();
		}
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
		
		if( activity instanceof RecordSettingListener) {
			listener = (RecordSettingListener) activity;	// コールバック用IF初期化
		}
	}

	@Override
	public void onClick(View v) {
		//連打対策
		if(!isDebounceElapsed(lastClickTime)){
			return;
		}else{
			lastClickTime = System.currentTimeMillis();
		}

		// Each case either returns or assigns a new fragment, so onItemUpdated never receives
		// null.
		BaseFragment fragment = null;
		switch (v.getId()) {
		case R.id.change_download_setting:
			// 自動ダウンロード設定
			if(application.isPaused()) {
				notifyListenerBack();	// 戻る
				return;
			}
			fragment = new AutoDownloadSettingFragment();
			break;
		case R.id.change_wal_setting:
			// ＷＡＬ設定
			fragment = new WallSettingFragment();
			break;
		case R.id.change_background_play_setting:
			// バックグラウンド再生設定
			fragment = new BackgroundPlaySettingFragment();
			break;
		case R.id.favorite_auto_reserve_setting:
			// お気に入り自動予約
			if(application.isPaused()) {
				notifyListenerBack();	// 戻る
				return;
			}
			fragment = new FavoriteAutoReserveBaseFragment();
			break;
		case R.id.change_application_setting:
			// アプリ設定
			fragment = new AdvancedSettingFragment();
			break;
		default:
			return;
		}
		onItemUpdated(fragment);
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
		View view = inflater.inflate(R.layout.fragment_rec_setting, container, false);
		screenWidth = container.getWidth();
		
		// The cast application is needed before the orientation and paused checks below.
		application = (ForDigaApplication) getActivity().getApplication();
		
		// Orientationを設定する
		if(application.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// 自動ダウンロード設定
		RelativeLayout change_download_setting = (RelativeLayout) view.findViewById(R.id.change_download_setting);
		change_download_setting.setOnClickListener(this);
		// wal設定
		RelativeLayout change_wal_setting = (RelativeLayout) view.findViewById(R.id.change_wal_setting);
		change_wal_setting.setOnClickListener(this);
		// バックグラウンド再生設定
		RelativeLayout change_background_play_setting = (RelativeLayout) view.findViewById(R.id.change_background_play_setting);
		change_background_play_setting.setOnClickListener(this);
		// お気に入り自動予約
		RelativeLayout favorite_auto_reserve_setting = (RelativeLayout) view.findViewById(R.id.favorite_auto_reserve_setting);
		favorite_auto_reserve_setting.setOnClickListener(this);
		// アプリ設定
		RelativeLayout change_application_setting = (RelativeLayout) view.findViewById(R.id.change_application_setting);
		change_application_setting.setOnClickListener(this);
		
		// Only the labels are disabled; the rows stay clickable, and onClick handles the paused
		// case.
		if(application.isPaused()) {
			view.findViewById(R.id.reserve_setting_text).setEnabled(false);
			view.findViewById(R.id.download_setting_text).setEnabled(false);
		}
		
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Back pops the fragment back stack directly and consumes the key-down; other
					// keys and key-up go to the default handling.
					getFragmentManager().popBackStack();		// 戻る
					return true;
				default:
					return false;
				}
			}
		});
		// WAL設定は非表示
		view.findViewById(R.id.change_wal_setting).setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so the detached activity is not called later.
		if( listener != null) {
			listener = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Title, footer and back key are set for this screen in onStart and reverted in onStop.
		showTitle(getString(R.string.function_title_tv_record));
		hideFooter();
		showBackKey();
	}

	@Override
	public void onStop() { 
		super.onStop();
		showTitle(getString(R.string.function_title_setting));
		showFooter();
		hideBackKey();
	}
}
