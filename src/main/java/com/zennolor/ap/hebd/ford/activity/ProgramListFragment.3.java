package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.ItemListeners;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONObject;

public class ProgramListFragment extends BaseFragment implements
		ItemListeners.ButtonClickListener {

	private String[] choiceLabels;
	private String[] choiceValues;
	private TabWidget tabWidget;
	private RelativeLayout bottomPanel;
	private RelativeLayout topPanel;
	private RelativeLayout centerPanel;

	private ForDigaApplication app = null;
	private RequestManager searchApi = null;
	private DownloadTaskManager downloadManager = null;
	private TransactionMonitor settingsStore = null;

	private boolean refreshing = false;
	private float textSize = 14.0f;

	private AlertDialog confirmDialog = null;
	private AlertDialog confirmDialog2 = null;

	private ImageView headerImage;

	private OkCancelDialog copyOnceDialog;
	private OkCancelDialog copyOnceConfirmDialog;

	private ArrayList<WeakReference<StatusInfo>> cachedViewRefs;

	private LinearLayout footerLayout;
	private String deviceId;
	private AlertDialog alertDialog;
	ArrayList<WeakReference<StatusInfo>> statusRefs;

	private int[] counterA, counterB;
	private String[] labelsA, labelsB;

	/**
	 * Timer tasks run off the UI thread, so the animation is posted to uiHandler. The view fades
	 * from alpha 1 to 0 over 200 ms and is then set to GONE, which drops it from layout and touch
	 * handling.
	 */
	class FadeOutTask extends TimerTask {
		@Override
		public void run() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha",
							new float[] { 1.0f, 0f }).setDuration(200L);
					fadeAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animation) {
							/* Do nothing */
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							fadeView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
							/* Do nothing */
						}

						@Override
						public void onAnimationStart(Animator animation) {
							/* Do nothing */
						}
					});
					fadeAnimator.start();
				}
			});
		}
	}

	private class TabSaveTask extends TimerTask {

		private boolean forceReload = false;

		public TabSaveTask(boolean reload) {
			forceReload = reload;
		}

		@Override
		public void run() {
			// Runs on the timer thread. It only tracks the tab and starts refreshing while polling
			// is pending and tabHost exists.
			if (isPollingPending() && tabHost != null) {
				AnalyticsTracker.getInstance().trackSearchTab(forceReload, tabHost.getCurrentTab());
				setRefreshing(true);
			}
		}
	}

	private class ItemHolder {
		Catalog item;
	}

	private interface StringCallback {
		void onResult(String value);
	}

	private class ProgramViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout container;
		public TextView extraInfoText;
		public TextView sceneNameView;
		public TextView titleText;
		public TextView serviceText;

		public ProgramViewHolder(View itemView) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.linearLayout);
			extraInfoText = (TextView) itemView.findViewById(R.id.program_extrainfo);
			sceneNameView = (TextView) itemView.findViewById(R.id.program_scene_name);
			titleText = (TextView) itemView.findViewById(R.id.program_title);
			serviceText = (TextView) itemView.findViewById(R.id.program_service);
		}
	}

	private class ThumbnailViewHolder extends RecyclerView.ViewHolder {

		public ImageView thumbnail;
		public FrameLayout loadingView;

		public ThumbnailViewHolder(View itemView) {
			super(itemView);
			thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
			loadingView = (FrameLayout) itemView.findViewById(R.id.program_loading);
		}
	}

	// listType 1 edits the first condition set, any other value the second one.
	private void showSearchConditionDialog(final View parent, int listType) {
		if (!isLoaded()) {
			return;
		}

		final int viewId = parent.getId();
		final Button button = (Button) parent;

		// idx picks which counter slot pre-selects the dialog's choice, from 0 for button 1 to 5
		// for button 6. An unknown view id falls back to slot 0 but leaves choiceLabels unchanged.
		int idx; // Selected sub-item index.

		switch (viewId) {
		case R.id.reclist_search_conditions_button_1:
			choiceLabels = getResources().getStringArray(
					R.array.search_type_label);
			choiceValues = getResources().getStringArray(
					R.array.search_type_value);
			idx = 0;
			break;
		case R.id.reclist_search_conditions_button_2:
			// Extended devices get the 4K broadcast type list, so the saved counter for this slot
			// indexes a different array than on other devices.
			if (app.getDeviceDetails(deviceId).isExtended()) {
				choiceLabels = getResources().getStringArray(
						R.array.broadcast_type_4k_label);
				choiceValues = getResources().getStringArray(
						R.array.broadcast_type_4k_value);
			} else {
				choiceLabels = getResources().getStringArray(
						R.array.broadcast_type_label);
				choiceValues = getResources().getStringArray(
						R.array.broadcast_type_value);
			}
			idx = 1;
			break;
		case R.id.reclist_search_conditions_button_3:
			choiceLabels = getResources().getStringArray(
					R.array.view_unview_label);
			choiceValues = getResources().getStringArray(
					R.array.view_unview_value);
			idx = 2;
			break;
		case R.id.reclist_search_conditions_button_4:
			choiceLabels = getResources().getStringArray(
					R.array.auto_reservation_label);
			choiceValues = getResources().getStringArray(
					R.array.auto_reservation_value);
			idx = 3;
			break;
		case R.id.reclist_search_conditions_button_5:
			choiceLabels = getResources().getStringArray(R.array.genre_label);
			choiceValues = getResources().getStringArray(R.array.genre_value);
			idx = 4;
			break;
		case R.id.reclist_search_conditions_button_6:
			choiceLabels = getResources().getStringArray(R.array.search_order_label);
			choiceValues = getResources().getStringArray(R.array.search_order_value);
			idx = 5;
			break;
		default:
			idx = 0;
			break;
		}

		// The click listener reads the choiceLabels and choiceValues fields at click time, so they
		// must still hold the arrays loaded above when the user picks.
		if (listType == 1) {
			new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(
							choiceLabels,
							counterA[idx],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									button.setText(choiceLabels[which]);

									switch (viewId) {
									case R.id.reclist_search_conditions_button_1:
										labelsA[0] = choiceValues[which];
										counterA[0] = which;
										break;
									case R.id.reclist_search_conditions_button_2:
										labelsA[1] = choiceValues[which];
										counterA[1] = which;
										break;
									case R.id.reclist_search_conditions_button_3:
										labelsA[2] = choiceValues[which];
										counterA[2] = which;
										break;
									case R.id.reclist_search_conditions_button_4:
										labelsA[3] = choiceValues[which];
										counterA[3] = which;
										break;
									case R.id.reclist_search_conditions_button_5:
										labelsA[4] = choiceValues[which];
										counterA[4] = which;
										break;
									case R.id.reclist_search_conditions_button_6:
										// The order button stores no value string; it passes the
										// index to setReserveDest and only remembers the index.
										setReserveDest(which);
										counterA[5] = which;
										break;
									default:
										break;
									}
									dialog.dismiss();
								}
							}).show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(
							choiceLabels,
							counterB[idx],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									button.setText(choiceLabels[which]);

									switch (viewId) {
									case R.id.reclist_search_conditions_button_1:
										labelsB[0] = choiceValues[which];
										counterB[0] = which;
										break;
									case R.id.reclist_search_conditions_button_2:
										labelsB[1] = choiceValues[which];
										counterB[1] = which;
										break;
									case R.id.reclist_search_conditions_button_3:
										labelsB[2] = choiceValues[which];
										counterB[2] = which;
										break;
									case R.id.reclist_search_conditions_button_4:
										labelsB[3] = choiceValues[which];
										counterB[3] = which;
										break;
									case R.id.reclist_search_conditions_button_5:
										labelsB[4] = choiceValues[which];
										counterB[4] = which;
										break;
									case R.id.reclist_search_conditions_button_6:
										setReserveDest(which);
										counterB[5] = which;
										break;
									default:
										break;
									}
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Two-step confirmation. The action runs only after OK on both dialogs. Cancel on either
	 * dialog makes the view clickable again; the action path leaves clickability to the action.
	 */
	private void confirmCopyOnceThenRun(final View view,
			final Runnable action) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Only one first-step dialog at a time; a repeat call while it is open is ignored.
				if (copyOnceDialog != null) {
					return;
				}

				copyOnceDialog = new OkCancelDialog(
						getActivity(),
						getString(R.string.alert_download_copyonce_content),
						new OkCancelDialog.OkCancelListener() {

							@Override
							public void onPositive() {
								// Cleared before the second dialog opens, so the guard above only
								// covers the first step.
								copyOnceDialog = null;

								copyOnceConfirmDialog = new OkCancelDialog(
										getActivity(),
										getString(R.string.alert_confirm_download_copyonce_content),
										new OkCancelDialog.OkCancelListener() {
											@Override
											public void onPositive() {
												copyOnceConfirmDialog = null;
												action.run();
											}

											@Override
											public void onNegative() {
												view.setClickable(true);
												copyOnceConfirmDialog = null;
											}
										});

								copyOnceConfirmDialog.show();
							}

							@Override
							public void onNegative() {
								view.setClickable(true);
								copyOnceDialog = null;
							}
						});

				// Show the dialog
				copyOnceDialog.show();
			}
		});
	}

	/**
	 * Applies to the whole subtree, depth first, so nested buttons follow their container.
	 */
	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				setEnabledRecursive(viewGroup.getChildAt(i), enabled);
			}
		}
	}

	private void addCachedRef(StatusInfo status) {
		if (cachedViewRefs.contains(status)) {
			return;
		}
		cachedViewRefs.add(new WeakReference<StatusInfo>(status));
	}

	/**
	 * Every exit calls callback exactly once. Cancel or back passes null; a quality option passes
	 * config.getNameByNumber(n). confirmDialog2 is cleared on each path so the next call can open
	 * a new dialog.
	 */
	private void showQualityDialog(final StatusInfo status, final StringCallback callback) {

		// A second request while the dialog is showing is dropped, and its callback is never
		// called.
		if (confirmDialog2 != null && confirmDialog2.isShowing()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ServiceConfig config = app.getDeviceDetails(status.details.key);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_quality, null);
				builder.setView(layout);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						confirmDialog2 = null;
						callback.onResult(null);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						callback.onResult(null);
					}
				});

				confirmDialog2 = builder.create();
				TextView highSpeed = (TextView) layout.findViewById(R.id.high_speed_transfer);
				// The high-speed badge is shown only for transferMode 2 with highSpeedFlag 1. It
				// is pinned to the top right of the option matching highSpeedQuality. Qualities 0,
				// 2 and values above 7 match no option and leave it hidden.
				if (status.details.transferMode == 2 && status.details.highSpeedFlag == 1) {
					RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					int widgetId = 0;
					switch (status.details.highSpeedQuality) {
					case 1:
						widgetId = R.id.quality_TVGA1500;
						break;
					case 3:
						widgetId = R.id.quality_T720P1500;
						break;
					case 4:
						widgetId = R.id.quality_TVGA650;
						break;
					case 5:
						widgetId = R.id.quality_TQVGA150;
						break;
					case 6:
						widgetId = R.id.quality_T720P3500;
						break;
					case 7:
						widgetId = R.id.quality_TQVGA400;
						break;
					default:
						break;
					}

					if (widgetId != 0) {
						lparams.addRule(RelativeLayout.ALIGN_RIGHT, widgetId);
						lparams.addRule(RelativeLayout.ALIGN_TOP, widgetId);
						highSpeed.setLayoutParams(lparams);
						highSpeed.setVisibility(View.VISIBLE);
					}
				}

				// Each option follows one pattern: quality number n maps to one view. The label is
				// config.getIdByNumber(n), the result is config.getNameByNumber(n), and the option
				// is hidden when the id is null. For example, n = 6 drives quality_T720P3500.
				TextView mode6 = (TextView) layout.findViewById(R.id.quality_T720P3500);
				layout.findViewById(R.id.quality_T720P3500).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(6);
						callback.onResult(name);
					}
				});

				String id = config.getIdByNumber(6);
				if (id != null) {
					mode6.setText(id);
					mode6.setVisibility(View.VISIBLE);
				} else {
					mode6.setVisibility(View.GONE);
				}

				TextView mode3 = (TextView) layout.findViewById(R.id.quality_T720P1500);
				layout.findViewById(R.id.quality_T720P1500).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(3);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(3);
				if (id != null) {
					mode3.setText(id);
					mode3.setVisibility(View.VISIBLE);
				} else {
					mode3.setVisibility(View.GONE);
				}

				TextView mode1 = (TextView) layout.findViewById(R.id.quality_TVGA1500);
				mode1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(1);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(1);
				if (id != null) {
					mode1.setText(id);
					mode1.setVisibility(View.VISIBLE);
				} else {
					mode1.setVisibility(View.GONE);
				}

				TextView mode4 = (TextView) layout.findViewById(R.id.quality_TVGA650);
				mode4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(4);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(4);
				if (id != null) {
					mode4.setText(id);
					mode4.setVisibility(View.VISIBLE);
				} else {
					mode4.setVisibility(View.GONE);
				}

				TextView mode7 = (TextView) layout.findViewById(R.id.quality_TQVGA400);
				mode7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(7);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(7);
				if (id != null) {
					mode7.setText(id);
					mode7.setVisibility(View.VISIBLE);
				} else {
					mode7.setVisibility(View.GONE);
				}

				TextView mode5 = (TextView) layout.findViewById(R.id.quality_TQVGA150);
				mode5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog2.dismiss();
						confirmDialog2 = null;
						String name = config.getNameByNumber(5);
						callback.onResult(name);
					}
				});

				id = config.getIdByNumber(5);
				if (id != null) {
					mode5.setText(id);
					mode5.setVisibility(View.VISIBLE);
				} else {
					mode5.setVisibility(View.GONE);
				}

				confirmDialog2.show();
			}
		});
	}

	private void addWatchLater(ProgramEntry entry) {
		DeviceSettings device = DeviceHistory.getSelectedDevice();
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.show();
		searchApi.addWatchLaterRequest(
				entry.channel,
				entry.service,
				entry.startTime,
				entry.startTime + entry.duration * 1000L,
				entry.tsId,
				entry.programTitle,
				entry.programId,
				device.dlnaDevice.getDeviceId(),
				new RequestManager.JsonCallback() {
					@Override
					public void onResponse(int errorCode, JSONObject data) {
						loadingDialog.dismiss();
						String errorMessage = null;
						boolean handled = false;
						// Only errorCode 1 parses the body. Any other code, a null body, a missing
						// "status" or a missing "error_code" or "error_msg" ends in the generic
						// failure message.
						if (errorCode == 1) {
							try {
								if (data.getString("status").equals("OK")) {

									// On success an alert appears only if the server sent
									// watchlater_msg. With no message errorMessage stays null and
									// nothing is shown.
									if (data.has("watchlater_msg")) {
										errorMessage = data.getString("watchlater_msg");
									}

									// A returned tranId is recorded and notification 64 is posted.
									// Both happen only on a successful status.
									if (data.has("tranId")) {
										settingsStore.addTransaction(data.getString("tranId"));
										FordNotifier.getInstance().postNotification(64);
									}
								} else {
									data.getString("error_code");
									errorMessage = data.getString("error_msg");
									// An empty server message is replaced by the generic failure
									// text so the alert never has an empty body.
									if (errorMessage == null || errorMessage.isEmpty()) {
										errorMessage = getString(R.string.add_watch_later_failed);
									}
								}
								handled = true;
							} catch (Exception ex) {
								// Falls back to the generic failure message below.
							}
						}
						if (!handled) {
							errorMessage = getString(R.string.add_watch_later_failed);
						}
						if (errorMessage != null) {
							showAlert(null, errorMessage);
						}
					}
				});

	}

	/**
	 * At most one alert at a time. Calls made while one is open are dropped, not queued. body must
	 * be non-null; its newlines become <BR> because the content is rendered as HTML.
	 */
	private void showAlert(String title, String body) {
		if (!isLoaded()) {
			return;
		}
		if (alertDialog == null) {
			HtmlDialogBuilder dialogBuilder = new HtmlDialogBuilder(getActivity());
			dialogBuilder.setHtmlContent(title, body.replace("\n", "<BR>"));
			// Not cancelable, so OK is the only way out and always clears alertDialog for the next
			// alert.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {
				@Override
				public void run() {
					alertDialog = null;
				}
			});
			alertDialog = (AlertDialog) dialogBuilder.create();
			alertDialog.show();
		}
	}

}
