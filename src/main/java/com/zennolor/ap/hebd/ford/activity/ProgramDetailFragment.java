/*
 * Shows the detail panel for one program. It reads the EventRecord passed through newInstance,
 * asks RequestManager for the program's channel and unit data, and adds one of two child fragments
 * into detail_program_container, chosen by the unit that matches the selected device. Failures
 * show either an inline error panel or a MessageDialogFragment whose OK button asks the hosting
 * activity, through ProgramDetailListener, to close the panel. onCreateView must run before the
 * request, because it loads programData, the manager and the panel height that later steps read.
 * forwardResult, scrollToTop, onLeave and cancelPolling are relayed to whichever child is present,
 * and onDetach cancels the pending request.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;

import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class ProgramDetailFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
	/**
	 * The program being shown, read from the "paramdata" argument in onCreateView; loadProgramInfo
	 * may fill in its serial number.
	 */
	private EventRecord programData;
	
	/**
	 * Shared RequestManager instance; it stays null until onCreateView, so loadProgramInfo can
	 * only run after that.
	 */
	private RequestManager programManager = null;
	/**
	 * Handle of the running info request, kept so onDetach can cancel it.
	 */
	private AsyncRequestTask loadTask = null;
	
	/**
	 * Height of the container measured in onCreateView; the open and close animations slide the
	 * view between this y offset and 0.
	 */
	private int panelHeight;
	
	/**
	 * Set only when the attaching activity implements ProgramDetailListener and cleared in
	 * onDetach, so every call through it is null-checked.
	 */
	ProgramDetailListener listener = null;
	public interface ProgramDetailListener{
		void close(boolean isAnimation);
		void onDetailDismissed();
	}
	
	/**
	 * Stores the program under the "paramdata" key, the same key onCreateView reads it back from.
	 */
	public static ProgramDetailFragment newInstance(EventRecord programData) {
		ProgramDetailFragment fragment = new ProgramDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("paramdata", programData);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Sends the info request and handles the reply in the callback. The duration argument is end
	 * minus start in milliseconds divided by 1000, so a start of 1,000,000 and an end of 2,800,000
	 * give 1800.
	 */
	private void loadProgramInfo(final View root) {
		DeviceSettings device = DeviceHistory.getSelectedDevice();
		// A serial already on the program is kept; the selected device's serial is copied in only
		// when none is set and a device is selected.
		if (device != null && programData.getSerialNumber() == null) {
			// Set serial if not set
			programData.setSerialNumber(device.dlnaDevice.getSerialNumber());
		}
		// Make request
		this.loadTask = this.programManager.startProgramInfoTask(programData.getNetworkId(),
				programData.getServiceId(), programData.getEventId(), programData.getStartTime(), (int) ((programData.getEndTime() - programData.getStartTime()) / 1000L), programData.getSource(),
				programData.getRequestId(), programData.getSerialNumber(), new RequestManager.LessonCallback() {
			@Override
			public void onProgramLoaded(int result, String responseText, String statusCode, String errorString, ChannelInfo channelInfo, ArrayList<UnitInfo> unitinfo) {
				// The reply can arrive after the fragment has left its activity, and the view work
				// and getString below need an attached fragment, so such replies are dropped.
				if (getActivity() == null) {
					// Exit if no activity context exists
					return;
				} else if (isDetached()){
					return;
				}
				// Result 1 carries the channel and unit data; a missing channel in that result is
				// handled like result 3, swapping the spinner for the error panel.
				if (result == 1) {
					if (channelInfo == null) {
						FrameLayout progressBar = (FrameLayout)root.findViewById(R.id.progressBar);
						progressBar.setVisibility(View.GONE);
						LinearLayout linearLayout = (LinearLayout)root.findViewById(R.id.error_info);
						linearLayout.setVisibility(View.VISIBLE);
						return;
					}
					if (channelInfo != null && unitinfo.size() != 0) {
						// Find the selected device in the response
						DeviceSettings device = DeviceHistory.getSelectedDevice();
						// The first unit whose serial equals the selected device's serial wins.
						// With units serialed A and B and device B, the second unit is shown and
						// the handler returns.
						for (int i = 0; i < unitinfo.size(); i++) {
							UnitInfo unit = unitinfo.get(i);
							String unitSerial = unit.serialNumber;
							if (unitSerial.equals(device.dlnaDevice.getSerialNumber())) {

								// Only units with a record id but no content id get the titled
								// view; its prefix picks what goes on as its request id, and any other prefix
								// falls through to the plain record detail.
								if (unit.contentId == null && unit.recordId != null) {
									if (unit.recordId.startsWith("CR")) {
										String name = "";
										// With no recording info the title passed on stays empty
										// rather than null.
										if (unit.recordingInfo != null) {
											name = unit.recordingInfo.name;
										}
										showDetailWithTitle(channelInfo, unit, name);
										return;
									} else if (unit.recordId.startsWith("TR")) {
										// The scene tab asks for the recording's scenes by its request id.
										String name = "";
										if (unit.program != null) {
											name = unit.program.requestId;
										}
										showDetailWithTitle(channelInfo, unit, name);
										return;
									}
								}
								// Units that have a content id, lack a record id, or have a record
								// id with another prefix all land here.
								showRecordDetail(channelInfo, unit);
								return;
							}
						}
					}
				} else if (result == 3) {
					// Result 3 hides the spinner and shows the inline error panel, with no dialog.
					FrameLayout progressBar = (FrameLayout)root.findViewById(R.id.progressBar);
					progressBar.setVisibility(View.GONE);
					LinearLayout linearLayout = (LinearLayout)root.findViewById(R.id.error_info);
					linearLayout.setVisibility(View.VISIBLE);
					return;
				} else if (result == 2) {
					// Result 2 hides both the spinner and the error panel and reports through a
					// dialog instead, falling back to the generic connection error text when the
					// reply gave none.
					FrameLayout progressBar = (FrameLayout)root.findViewById(R.id.progressBar);
					progressBar.setVisibility(View.GONE);
					LinearLayout linearLayout = (LinearLayout)root.findViewById(R.id.error_info);
					linearLayout.setVisibility(View.GONE);
					if (errorString == null) {
						errorString = getString(R.string.error_message_connect_err);
					}
					showErrorDialog(errorString);
				}
			}
		});
	}

	/**
	 * Uses add rather than replace; each reply path returns right after calling this or
	 * showDetailWithTitle, so one reply adds at most one child.
	 */
	private void showRecordDetail(ChannelInfo channelInfo, UnitInfo unit) {
		DetailProgramFragment dpfragment = DetailProgramFragment.newInstance(channelInfo, unit);
		FragmentTransaction dptrans = getChildFragmentManager().beginTransaction();
		dptrans.add(R.id.detail_program_container, dpfragment);
		dptrans.commit();
	}
	
	/**
	 * Fills the same container as showRecordDetail; programTitle is the name or request id picked
	 * in the reply handler, possibly empty.
	 */
	private void showDetailWithTitle(ChannelInfo channelInfo, UnitInfo unitInfo, String programTitle) {
		RecordedProgramTopFragment dpfragment = RecordedProgramTopFragment.newInstance(channelInfo, unitInfo, programTitle);
		FragmentTransaction dptrans = getChildFragmentManager().beginTransaction();
		dptrans.add(R.id.detail_program_container, dpfragment);
		dptrans.commit();
	}
	
	/**
	 * Tag the error dialog is shown under; onDialogButton compares against it to decide whether OK
	 * should close the panel.
	 */
	private static String errorTag = "ERROR";
	private void showErrorDialog(String message) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(MessageDialogFragment.titleKey, null);
		bundle.putSerializable(MessageDialogFragment.messageKey, message);
		bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
		bundle.putInt(MessageDialogFragment.typeKey, 1);
		MessageDialogFragment dialog = new MessageDialogFragment();
		// Making this fragment the target is what routes the dialog's button presses back to
		// onDialogButton.
		dialog.setTargetFragment(this, 0);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), errorTag);
	}
	
	/**
	 * Only a RecordedProgramTopFragment child receives the cast state; with the record detail
	 * child, or before any child is added, the call is ignored.
	 */
	public void forwardResult(ContentInfo contentinfo, int position) {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.detail_program_container);
		if (fragment != null) {
			if (fragment instanceof RecordedProgramTopFragment) {
				((RecordedProgramTopFragment) fragment).updateCastState(contentinfo, position);
			}
		}
	}
	

	@Override
	public void onDialogButton(String tag, Dialog dialog, int which, Object extraData) {
		// OK dismisses the dialog and, only for the error tag, calls listener.close(false); the
		// other buttons just dismiss.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			if (errorTag.equals(tag)) {
				if (listener != null){
					listener.close(false);
				}
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_NEUTRAL) {
			dialog.dismiss();
		}
	}
	

	/**
	 * For a RecordedProgramTopFragment child this refreshes its scene tab; any other child, or
	 * none, is left unchanged.
	 */
	public void scrollToTop() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.detail_program_container);
		if (fragment != null) {
			if (fragment instanceof RecordedProgramTopFragment) {
				((RecordedProgramTopFragment) fragment).refreshSceneTab();
			}
		}
	}

	@Override
	public void onLeave() {
		// Until the reply has added a child the container is empty, so this does nothing.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.detail_program_container);
		if (fragment != null) {
			if (fragment instanceof RecordedProgramTopFragment) {
				((RecordedProgramTopFragment) fragment).onLeave();
				((RecordedProgramTopFragment) fragment).pauseCurrentTab();
			} else if (fragment instanceof DetailProgramFragment) {
				((DetailProgramFragment) fragment).onLeave();
				((DetailProgramFragment) fragment).resumePolling();
			}
		}
	}
	

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// An activity that does not implement the interface leaves listener null, so the close
		// calls elsewhere become no-ops.
		if (activity instanceof ProgramDetailListener) {
			listener = (ProgramDetailListener) activity;
		}
	}
	

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Returns a 200 ms slide on the view's y property: opening moves it up from panelHeight to
		// 0, and closing moves it back down. With a 1200 pixel container, the entering view starts
		// at y 1200. Other transitions use the default.
		View v = getView();
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(v, "y", new float[] {panelHeight, 0});
				animator.setDuration(200);
				return animator;
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (!enter) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(v, "y", new float[] {0, panelHeight});
				animator.setDuration(200);
				return animator;
			}
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_detailprogram_root, container, false);
		
		// These three fields must be set before loadProgramInfo below, which reads programData and
		// programManager at once.
		programData = (EventRecord)getArguments().getSerializable("paramdata");
		panelHeight = container.getHeight();
		programManager = RequestManager.getInstance();
		
		ImageView returnImage = (ImageView) root.findViewById(R.id.detail_return_img);
		returnImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes through the listener with false, the same argument the error dialog's OK
				// button uses.
				if (listener != null)	listener.close(false);
			}
		});
		
		loadProgramInfo(root);
		
		return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Asks the pending request to stop because the fragment is leaving its activity; the reply
		// handler still checks attachment in case a reply gets through.
		if (loadTask != null) {
			loadTask.requestCancel();
		}
		listener = null;
	}


	@Override
	public void cancelPolling() {
		// Runs the base class's polling cancel first, then relays to the current child, if one
		// exists.
		super.cancelPolling();
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.detail_program_container);
		if (fragment != null) {
			if (fragment instanceof RecordedProgramTopFragment) {
				((RecordedProgramTopFragment) fragment).resumeCurrentTab();
			} else if (fragment instanceof DetailProgramFragment) {
				((DetailProgramFragment) fragment).cancelPolling();
			}
		}
	}

}
