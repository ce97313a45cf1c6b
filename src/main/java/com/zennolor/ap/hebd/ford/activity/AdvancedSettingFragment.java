/*
 * Lets the user pick a playback method and a buffer length, both stored in AppPreferences, and
 * reset both through a confirmation dialog. Each tap writes the preference first and then re-reads
 * it to set the check icons, so the icons always show the stored value. The view slides in and out
 * sideways by the container's width. The reset dialog keeps only a weak reference back to this
 * fragment, which it uses to refresh the checks after writing the reset values.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;

/**
 * 高度な機能設定
 */
public class AdvancedSettingFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Container width taken in onCreateView and used as the off-screen x position in both slide
	 * animations. It stays 0 until the view is created.
	 */
	private int slideDistance = 0;
	private LinearLayout playModeOneLayout;
	private LinearLayout playModeTwoLayout;
	private LinearLayout largeBufferLayout;
	private LinearLayout mediumBufferLayout;
	private LinearLayout smallBufferLayout;
	private ImageView playModeOneCheck;
	private ImageView playModeTwoCheck;
	private ImageView largeBufferCheck;
	private ImageView mediumBufferCheck;
	private ImageView smallBufferCheck;
	private TextView initAdvancedButton;
	/**
	 * Passed to the reset dialog as its owner each time the reset item is tapped.
	 */
	private AdvancedSettingFragment self = this;
	/**
	 * A new instance is made in each onCreateView and reused for every reset tap until the view is
	 * created again.
	 */
	private ResetConfirmDialog resetDialog;

	/**
	 * ctor
	 */
	public AdvancedSettingFragment() {
	}

	/**
	 * 再生方式選択チェックを更新
	 */
	private void updatePlayModeChecks(){
		// Exactly one of the two icons is visible: "METHOD1" shows the first, and any other stored
		// value, "METHOD2" included, shows the second.
		String method = AppPreferences.getPlaybackMethod();
		if(method.equals("METHOD1")) {
			playModeOneCheck.setVisibility(View.VISIBLE);
			playModeTwoCheck.setVisibility(View.GONE);
		} else {
			playModeOneCheck.setVisibility(View.GONE);
			playModeTwoCheck.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * バッファ保持時間設定チェックを更新
	 */
	private void updateBufferChecks(){
		// Maps the stored seconds to one visible icon: 9 gives large and 6 gives medium. Every
		// other value, 4 and anything unexpected such as 0 included, shows small.
		int bufferSec = AppPreferences.getBufferSec();
		if(bufferSec == 9){
			largeBufferCheck.setVisibility(View.VISIBLE);
			mediumBufferCheck.setVisibility(View.GONE);
			smallBufferCheck.setVisibility(View.GONE);
		} else if(bufferSec == 6) {
			largeBufferCheck.setVisibility(View.GONE);
			mediumBufferCheck.setVisibility(View.VISIBLE);
			smallBufferCheck.setVisibility(View.GONE);
		} else {
			largeBufferCheck.setVisibility(View.GONE);
			mediumBufferCheck.setVisibility(View.GONE);
			smallBufferCheck.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View view) {
		String method;
		int bufferSec;
		// Each option stores its value and then calls the matching update, which reads the value
		// back from AppPreferences. Any other id falls to default and does nothing, including the
		// check icons, which also have this listener.
		switch (view.getId()) {
			case R.id.play_mode_one_layout:
				method = "METHOD1";
				AppPreferences.setPlaybackMethod(method);
				updatePlayModeChecks();
				break;
			case R.id.play_mode_two_layout:
				method = "METHOD2";
				AppPreferences.setPlaybackMethod(method);
				updatePlayModeChecks();
				break;
			case R.id.large_buffer_layout:
				bufferSec = 9;
				AppPreferences.setBufferSec(bufferSec);
				updateBufferChecks();
				break;
			case R.id.medium_buffer_layout:
				bufferSec = 6;
				AppPreferences.setBufferSec(bufferSec);
				updateBufferChecks();
				break;
			case R.id.small_buffer_layout:
				bufferSec = 4;
				AppPreferences.setBufferSec(bufferSec);
				updateBufferChecks();
				break;
			case R.id.init_advanced_setting:
				// The owner is set right before showing because the dialog holds it only weakly.
				resetDialog.setOwner(self);
				resetDialog.show(getFragmentManager(), null);
				break;
			default:
				break;
		}
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Only the entering side of an open and the leaving side of a close are animated; all
		// other cases go to super. For example, with a container 1080 px wide, opening moves x
		// from 1080 to 0 over 200 ms, and closing reverses it.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x",
						new float[]{slideDistance, 0f});
				anim.setDuration(200);
				return anim;
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (!enter) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x",
						new float[]{0f, slideDistance});
				anim.setDuration(200);
				return anim;
			}
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// If the container has not been laid out yet, its width is 0, and both slides then start
		// and end at x 0.
		slideDistance = container.getWidth();
		View root = inflater.inflate(R.layout.fragment_advanced_setting, container, false);
		// アニメーションパラメータ
		slideDistance = container.getWidth();

		//JellyBean以上の場合、再生形式を非表示とする
		LinearLayout mainLayout = root.findViewById(R.id.change_play_mode_menu);
		// When this returns true, the whole play-mode menu is hidden, while the buffer options
		// stay usable.
		boolean isJellyBeanAndOver = ForDigaApplication.getInstance().supportsJellyBean();
		mainLayout.setVisibility(isJellyBeanAndOver ? View.GONE : View.VISIBLE);

		// The check icons are found and given the listener, but onClick has no case for their ids.
		playModeOneCheck = root.findViewById(R.id.play_mode_one_check);
		playModeOneCheck.setOnClickListener(this);

		playModeTwoCheck = root.findViewById(R.id.play_mode_two_check);
		playModeTwoCheck.setOnClickListener(this);

		largeBufferCheck = root.findViewById(R.id.large_buffer_check);
		largeBufferCheck.setOnClickListener(this);

		mediumBufferCheck = root.findViewById(R.id.medium_buffer_check);
		mediumBufferCheck.setOnClickListener(this);

		smallBufferCheck = root.findViewById(R.id.small_buffer_check);
		smallBufferCheck.setOnClickListener(this);

		playModeOneLayout = (LinearLayout) root.findViewById(R.id.play_mode_one_layout);
		playModeOneLayout.setOnClickListener(this);

		playModeTwoLayout = (LinearLayout) root.findViewById(R.id.play_mode_two_layout);
		playModeTwoLayout.setOnClickListener(this);

		largeBufferLayout = (LinearLayout) root.findViewById(R.id.large_buffer_layout);
		largeBufferLayout.setOnClickListener(this);

		mediumBufferLayout = (LinearLayout) root.findViewById(R.id.medium_buffer_layout);
		mediumBufferLayout.setOnClickListener(this);

		smallBufferLayout = (LinearLayout) root.findViewById(R.id.small_buffer_layout);
		smallBufferLayout .setOnClickListener(this);

		initAdvancedButton= (TextView) root.findViewById(R.id.init_advanced_setting);
		initAdvancedButton.setOnClickListener(this);

		// Made here, not in a field initializer, so a new dialog comes with each new view.
		resetDialog = new ResetConfirmDialog();

		// Tablets follow the user's rotation, and every other device is held in portrait.
		if (ForDigaApplication.getInstance().isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Runs after every icon has been looked up, since both updates call setVisibility on those
		// fields.
		updatePlayModeChecks();
		updateBufferChecks();

		//戻るキーのイベント
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		root.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down is handled. Back then calls goBack and consumes the event, and
				// every other key or action is passed on.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						goBack();
						return true;
					default:
						return false;
				}
			}
		});
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Static nested dialog with a public no-argument constructor, so the framework can recreate it
	 * without an outer instance. The owner is held weakly so the dialog does not keep the fragment
	 * alive.
	 */
	public static class ResetConfirmDialog extends DialogFragment {
		/**
		 * Null until setOwner is called.
		 */
		WeakReference<AdvancedSettingFragment> owner = null;

		public ResetConfirmDialog() {
		}

		public void setOwner(AdvancedSettingFragment me) {
			this.owner = new WeakReference<AdvancedSettingFragment>(me);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// A custom title view lets the confirmation text be set at 18 dp, centered and padded
			// with the dialog spacing dimension.
			TextView title = new TextView(getActivity());
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
			title.setGravity(Gravity.CENTER);
			int spacing = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
			title.setPadding(spacing, spacing, spacing, spacing);
			title.setText(getResources().getString(R.string.initial_state_confirm));

			builder.setCustomTitle(title);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The reset values come from the application's getFixedToken and
					// getFixedVersion. They are written to the same two preferences that onClick
					// sets.
					String method = ForDigaApplication.getInstance().getFixedToken();
					int bufferSec = ForDigaApplication.getInstance().getFixedVersion();
					// The preferences are written before the refresh, so the update methods read
					// the new values.
					AppPreferences.setPlaybackMethod(method);
					AppPreferences.setBufferSec(bufferSec);

					// 再生成後は参照先が無い場合がある
					AdvancedSettingFragment fragment = owner != null ? owner.get() : null;
					if (fragment != null) {
						fragment.updatePlayModeChecks();
						fragment.updateBufferChecks();
					}

					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			return builder.create();
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// onStart and onStop swap the title: this screen's title on start, and the record function
		// title on stop.
		showTitle(getString(R.string.sophisticated_function));
		hideFooter();
	}

	@Override
	public void onStop() {
		super.onStop();
		showTitle(getString(R.string.function_title_tv_record));
	}
}
