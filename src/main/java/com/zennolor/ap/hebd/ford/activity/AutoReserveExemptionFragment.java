/*
 * Shows a list of disclaimer entries loaded from the server, each of which opens its URL when
 * tapped. onCreateView sets the orientation, builds the RecyclerView and adapter, shows the
 * loading overlay and starts loadDisclaimers. The request callback either fills the adapter or
 * shows an OK-only message dialog, and the dialog's button returns through backListener. The
 * on-screen back button also uses backListener, while the hardware back key pops the fragment back
 * stack. Entry and exit slide horizontally across the container width captured in onCreateView.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api4.DisclaimerListRequest;
import com.zennolor.ap.hebd.ford.model.NameValuePair;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class AutoReserveExemptionFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener{

	private ForDigaApplication app = null;
	/**
	 * Captured from the container width in onCreateView and used as the slide distance for the
	 * animators.
	 */
	private int screenWidth = 0;

	private RecyclerView disclaimerList;
	private DisclaimerAdapter disclaimerAdapter;
	private ImageView backButton;
	private FrameLayout loadingProgress;

	private long lastTime = 0;
	private RequestManager requestManager = null;
	/**
	 * Must be set through setListener before the back button or the dialog's button is used,
	 * because both call it without a null check.
	 */
	private BackListener backListener = null;


	/**
	 * Every message dialog here reports an error, so any button closes the dialog and leaves this
	 * screen.
	 */
	@Override
	public void onDialogButton(String tag, Dialog dialog, int requestCode, Object extras) {
		dialog.dismiss();
		backListener.onExemptionBack();
	}

	/**
	 * Shows a dialog with no title and an OK button. Targeting this fragment sends the button
	 * press to onDialogButton.
	 */
	private void showMessageDialog(String message, String tag) {
		Bundle args = new Bundle();
		args.putSerializable(MessageDialogFragment.titleKey, null);
		args.putSerializable(MessageDialogFragment.messageKey, message);
		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		args.putInt(MessageDialogFragment.typeKey, 1);
		args.putInt(MessageDialogFragment.recommendKey, -1);
		MessageDialogFragment fragment = new MessageDialogFragment();
		fragment.setTargetFragment(this, 0);
		fragment.setArguments(args);
		fragment.show(getFragmentManager(), tag);
	}

	public interface BackListener {
		void onExemptionBack();
	}


	public class BaseViewHolder extends RecyclerView.ViewHolder {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}
	}

	public class TitleViewHolder extends BaseViewHolder {
		View itemRoot;
		TextView titleText;

		public TitleViewHolder(View itemView) {
			super(itemView);
			itemRoot = itemView;
			titleText = (TextView) itemView.findViewById(R.id.disclaimer_title);
		}
	}

	/**
	 * items holds Objects, and only NameValuePair entries get view type 1. Any other entry gets
	 * -1, for which createItemViewHolder returns null.
	 */
	private class DisclaimerAdapter extends RecyclerView.Adapter {

		private ArrayList<Object> items = new ArrayList<Object>();

		public DisclaimerAdapter() {
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// A position outside the list also maps to -1.
			if(position >= items.size()){
				return -1;
			}

			Object item = items.get(position);
			if(item instanceof NameValuePair) return 1;
			return -1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent,viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindItem((BaseViewHolder)viewHolder,position);
		}

		public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			switch(viewType) {
				case 1:
					return new TitleViewHolder(inflater.inflate(R.layout.disclaimer_list_item_cell, parent, false));
				default:
					return null;
			}
		}

		public void bindItem(BaseViewHolder viewHolder, int position) {
			// Rechecks the type so that a holder is cast to TitleViewHolder only for NameValuePair
			// rows.
			if( getItemViewType(position) != 1) return;

			TitleViewHolder holder = (TitleViewHolder) viewHolder;

			Object item = items.get(position);
			if(!(item instanceof NameValuePair)) return;

			final NameValuePair pair = (NameValuePair) item;
			// The pair's value is the visible title, and its type field holds the URL opened on
			// tap.
			holder.titleText.setText(pair.value);

			// タップで項目のURLを開く
			holder.itemRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(pair.type);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}

		/**
		 * Appends to any existing items without clearing them, so loading twice shows each entry
		 * twice.
		 */
		private void setItems(ArrayList<NameValuePair> sources) {
			for(int i=0; i<sources.size(); i++) {
				NameValuePair source = sources.get(i);
				items.add(source);
			}
		}
	}

	private void showDisclaimers(ArrayList<NameValuePair> sources) {
		disclaimerAdapter.setItems(sources);
		disclaimerAdapter.notifyDataSetChanged();
	}

	private DisclaimerListRequest disclaimerRequest = null;

	/**
	 * The request handle is kept so that onDetach can cancel it.
	 */
	private void loadDisclaimers() {
		disclaimerRequest = requestManager.startDisclaimerTask(1, new RequestManager.PairingCallback() {
			@Override
			public void onDisclaimersLoaded(int resultCode, String result, String errorUrl, String reason, ArrayList<NameValuePair> disclaimer) {
				// The response can arrive after the fragment has lost its activity, and getString
				// and dialogs need one.
				if (getActivity() == null) return;
				if(isDetached()) return;

				// Code 3 returns at once and leaves the loading overlay visible.
				if (resultCode == 3) {
					return;
				}else if (resultCode == 1) {
					loadingProgress.setVisibility(View.INVISIBLE);
					if (result.equals("OK")) {
						showDisclaimers(disclaimer);
					} else {
						// An empty or missing server reason falls back to the generic load-failure
						// text.
						if (reason == null || reason.isEmpty()){
							reason = getString(R.string.favorite_auto_reserve_get_notes_failed);
						}
						showMessageDialog(reason, null);
					}

					return;
				}

				// Any result code other than 1 or 3 counts as a connection failure.
				loadingProgress.setVisibility(View.INVISIBLE);
				String msgConnectionError = getString(R.string.favorite_auto_reserve_get_notes_failed);
				showMessageDialog(msgConnectionError, null);
			}
		});

	}



	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragband = inflater.inflate(R.layout.fragment_favorite_auto_reserve_exemption, container, false);
		// Read while the view is being created, so the width is the container's size at that
		// moment.
		this.screenWidth = container.getWidth();

		this.app = (ForDigaApplication) getActivity().getApplication();
		// Tablets follow the user's rotation preference; phones are locked to portrait.
		if(this.app.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		requestManager = RequestManager.getInstance();

		backButton = (ImageView)fragband. findViewById(R.id.auto_reserve_exemption_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backListener.onExemptionBack();
			}
		});

		loadingProgress = (FrameLayout) fragband.findViewById(R.id.loading_progress);
		loadingProgress.setVisibility(View.VISIBLE);
		disclaimerList = (RecyclerView) fragband.findViewById(R.id.disclaimer_list_recycler_view);
		disclaimerAdapter = new DisclaimerAdapter();
		disclaimerList.setAdapter(disclaimerAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		disclaimerList.setLayoutManager(layoutManager);

		// バックキーで前の画面に戻る
		fragband.setFocusableInTouchMode(true);
		fragband.requestFocus();
		fragband.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				} else if(keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				// The hardware back key pops the back stack directly instead of calling
				// backListener.
				getFragmentManager().popBackStack();
				return true;
			}
		});

		loadDisclaimers();

		return fragband;
	}

	/**
	 * Example: with screenWidth 1080, an opening fragment slides from x=1080 to 0 over 200 ms, and
	 * a closing one slides from 0 to 1080. Other transitions use the default animator.
	 */
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		ObjectAnimator expAnimator;
		expAnimator = null;
		if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if(enter) {
				expAnimator = ObjectAnimator.ofFloat(getView(), "x", this.screenWidth, (float)0);
				expAnimator.setDuration(200);
				return expAnimator;
			}
		} else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if(!enter) {
				expAnimator = ObjectAnimator.ofFloat(getView(), "x", (float)0, this.screenWidth);
				expAnimator.setDuration(200);
				return expAnimator;
			}
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	public void setListener(BackListener listener) {backListener = listener;}

	/**
	 * Cancels the disclaimer request when the fragment detaches, alongside the activity checks in
	 * the callback.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if(disclaimerRequest != null) {
			disclaimerRequest.requestCancel();
			disclaimerRequest = null;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
