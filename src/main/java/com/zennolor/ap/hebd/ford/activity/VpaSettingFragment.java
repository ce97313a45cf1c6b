/*
 * Lists VPA devices loaded through RequestManager, lets the user pick one, and reports the pick to
 * the host activity when the fragment slides away. The adapter shows one row per Setting and
 * always adds a trailing description row whose text and link depend on whether any devices were
 * loaded. The selection is kept as the enabled flag on the Setting objects. selectDevice sets it,
 * onCreateAnimator reads it on the close transition and passes the value to the
 * OnVpaSelectedListener. A failed load shows an error dialog whose OK button pops the back stack.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.Setting;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * VPA設定画面Fragment.
 * <p>
 * VPA機器の一覧を表示し、選択させます。
 *
 */
public class VpaSettingFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

	/**
	 * Implemented by the host activity; onAttach keeps it and onDetach clears it.
	 */
	public interface OnVpaSelectedListener {
		void onVpaSelected(String siriId);
	}

	private class DeviceViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		TextView deviceNameText;
		ImageView checkIcon;

		DeviceViewHolder(View view) {
			super(view);
			rootView = view;
			deviceNameText = (TextView)view.findViewById(R.id.select_str);
			checkIcon = (ImageView)view.findViewById(R.id.select_check);
			rootView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// If the holder has no adapter position (-1), selectDevice matches no row and
					// clears every selection.
					int position = getAdapterPosition(); 
					selectDevice(position);
				}
			});
		}
	}

	private class DescriptionViewHolder extends RecyclerView.ViewHolder {
		View rootView;
		TextView descriptionText;

		DescriptionViewHolder(View view) {
			super(view);
			rootView = view;
			descriptionText = (TextView)view.findViewById(R.id.textview);
		}
	}

	/**
	 * Holds the same list object as the fragment's devices field, so items that loadDevices
	 * appends appear here after the insert notification.
	 */
	private class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		private ArrayList<Setting> devices;

		public DeviceAdapter(ArrayList<Setting> devices) {
			this.devices = devices;
		}

		@Override
		public int getItemCount() {
			// The extra row is the description, so an empty list still shows one row.
			return devices.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is a device row and type 2 the final description row; -1 cannot occur for
			// positions below getItemCount.
			if (position < devices.size()) {
				return 1;
			} else if (position == devices.size()) {
				return 2;
			} else {
				return -1;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			LayoutInflater inflateHandler = LayoutInflater.from( hostActivity );
			switch ( viewType ) {
			case 1:
				View deviceCell = inflateHandler.inflate( R.layout.select_string_cell , parent , false );
				holder = new DeviceViewHolder(deviceCell);
				break;

			case 2:
				View descriptionCell = inflateHandler.inflate( R.layout.recycler_text_cell , parent , false );
				holder = new DescriptionViewHolder(descriptionCell);
				break;

			default:
				break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
		{
			switch ( getItemViewType(position) ) {
			case 1: {
				DeviceViewHolder devHolder = (DeviceViewHolder) holder;
				Setting setting = devices.get(position);
				// The check mark follows the Setting's enabled flag that selectDevice sets.
				devHolder.checkIcon.setVisibility( (setting.enabled) ? View.VISIBLE: View.GONE );
				
				DeviceSettings setSetting = DeviceHistory.findByDeviceId(setting.value);
				// A home-paired device found by the setting's value shows its DLNA name; otherwise
				// the setting's key is shown.
				if (setSetting != null && setSetting.isHomePairing()) {
					devHolder.deviceNameText.setText(setSetting.dlnaDevice.getName());
				} else {
					devHolder.deviceNameText.setText(setting.key);
					
				}

				break;
			}

			case 2: {
				DescriptionViewHolder descHolder = (DescriptionViewHolder) holder;
				String url = null;
				int id = 0;
				// The text, FAQ link and divider depend on whether any devices exist. Before
				// loading, the list is empty, so the "none" text shows until loadDevices rebinds
				// this row.
				if (devices.size() > 0) {
					url = UrlConstants.getDiga3Faq3Url();
					id = R.string.vpa_setting_description_exists;
					dividerView.setVisibility(View.VISIBLE);
				} else {
					url = UrlConstants.getDiga3Faq4Url();
					id = R.string.vpa_setting_description_no_exists;
					dividerView.setVisibility(View.INVISIBLE);
				}
				// The string resource takes the anchor start and end as format arguments. Newlines
				// become <BR> so they survive HTML parsing, and LinkMovementMethod makes the link
				// clickable.
				String linkStart = String.format("<a href=%s>", url);
				String linkEnd = "</a>";
				String message = getString(id, linkStart, linkEnd ).replace( "\n", "<BR>" );
	    		descHolder.descriptionText.setText( AppUtils.fromHtml( message ) );
				descHolder.descriptionText.setMovementMethod( LinkMovementMethod.getInstance() );
				break;
			}
			
			default:
				break;
			}
		}
	}

	private Activity hostActivity = null;	
	/**
	 * Set to the container's width in onCreateView; the slide animations move the view by this
	 * many pixels along x.
	 */
	private int slideDistance	= 0;
	private FrameLayout loadingFrame	= null;
	
	private View dividerView = null;
	
	private RecyclerView deviceList	= null;
	private ArrayList<Setting> devices	= null;
	private DeviceAdapter deviceAdapter	= null;
	
	private OnVpaSelectedListener callback	= null;

	/**
	 * Used as the error dialog's tag, so onDialogButton can tell that dialog's OK apart.
	 */
	private String requestTag		= "GET_SETTING_VPA";

	private void showErrorDialog(String errorText, String requestTag)
	{
		Bundle dialogArgs = new Bundle();
		dialogArgs.putSerializable( MessageDialogFragment.titleKey , null );
		dialogArgs.putSerializable( MessageDialogFragment.messageKey , errorText );
		dialogArgs.putInt( MessageDialogFragment.positiveKey , R.string.ok );
		dialogArgs.putInt( MessageDialogFragment.typeKey , 1 );
		dialogArgs.putInt( MessageDialogFragment.recommendKey , AlertDialog.BUTTON_POSITIVE );
		MessageDialogFragment errorDialog = new MessageDialogFragment();
		// Making this fragment the target routes the dialog's button clicks to onDialogButton.
		errorDialog.setTargetFragment( this , 0 );
		errorDialog.setArguments( dialogArgs );
		errorDialog.show( getFragmentManager() , requestTag );
	}

	private void loadDevices() {
		// 一覧の取得を開始する。
		
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.requestVpaSettings(
			new RequestManager.HistoryCallback() {
				@Override
				public void onLoaded(int statusCode, String errorCode, String errorMessage, ArrayList<Setting> devices) {
					// Results arriving after the fragment has lost its activity or been detached
					// are dropped.
					if ( getActivity() == null ) return;
					if ( isDetached() ) return;

					// Status 1 appends the results after the existing rows and notifies that
					// range, and status 2 shows the error dialog. Any other status only clears the
					// loading state below.
					if (statusCode == 1) {
						// 結果をリストに追加して、表示を開始する。
						int startPos = VpaSettingFragment.this.devices.size();
						int insertSize = devices.size();
						VpaSettingFragment.this.devices.addAll( devices );
						VpaSettingFragment.this.deviceAdapter.notifyItemRangeInserted(startPos, insertSize);
					} else if (statusCode == 2){
						// エラーダイアログを表示する。
						String message = getString( R.string.get_vpa_device_failed );
						VpaSettingFragment.this.showErrorDialog(message  , requestTag);
					}
					
					// 通信中用の表示を消す。
					VpaSettingFragment.this.deviceAdapter.notifyItemChanged( deviceAdapter.getItemCount() - 1 );
					VpaSettingFragment.this.loadingFrame.setVisibility(View.GONE);
				}
			}
		);
	}

	private void selectDevice(int position) {
		for (int i=0; i<devices.size(); i++) {
			Setting setting = devices.get(i);
			// Only the row at position stays enabled, so at most one device is selected.
			setting.enabled = (position != i) ? false : true;
		}
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDialogButton( String tag , Dialog dialog , int which , Object target )
	{
		dialog.dismiss();
		// Only the positive button of the load-error dialog pops back to the previous screen; the
		// dialog is dismissed in every case.
		if ( which != DialogInterface.BUTTON_POSITIVE || tag == null ) return;
		if ( tag.equals( requestTag ) )
		{
			if ( getActivity() == null && isDetached() == false ) return;
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		// The callback is kept only if the activity implements the listener; otherwise no
		// selection is reported.
		if ( activity instanceof OnVpaSelectedListener ) {
			callback = (OnVpaSelectedListener)activity;
		}
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Opening slides the view in from slideDistance to 0 over 200 ms. Closing slides it back
		// out and reports the first enabled setting's value, or nothing if none is enabled.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", 
							new float[] { slideDistance, 0 });
				animator.setDuration(200);
				return animator;
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (!enter) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", 
							new float[] { 0, slideDistance });
				animator.setDuration(200);
				if ( callback != null ) {
					for (int i=0; i<devices.size(); i++) {
						Setting setting = devices.get(i);
						if ( setting.enabled ) {
							callback.onVpaSelected(setting.value);
							break;
						}
					}
				}
				return animator;
			}
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.fragment_vpa_setting , null );

		// The container's width is read at inflate time to set the slide distance.
		slideDistance = container.getWidth();

		loadingFrame = (FrameLayout)view.findViewById(R.id.vpa_setting_loading);
		// A fresh list is created on each view creation, and loadDevices fills it.
		devices = new ArrayList<Setting>();
		deviceList = (RecyclerView)view.findViewById(R.id.vpa_device_list);
		((SimpleItemAnimator)deviceList.getItemAnimator()).setSupportsChangeAnimations(false);
		deviceAdapter = new DeviceAdapter(devices);
		LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
		deviceList.setLayoutManager(layoutManager);
		deviceList.setAdapter(deviceAdapter);
		dividerView = view.findViewById(R.id.divider_view);
		// Stays hidden until the description row is bound with at least one device.
		dividerView.setVisibility(View.INVISIBLE);

		// リストの取得処理
		loadDevices();

		return view;
    }

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

    @Override
    public void onStart() {
    	super.onStart();
    	// While shown, the VPA title and back key are displayed and the footer is hidden; onStop
    	// restores the settings title and footer and hides the back key.
    	showTitle(getString(R.string.vpa_setting_title));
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
