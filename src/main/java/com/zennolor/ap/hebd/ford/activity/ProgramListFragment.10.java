package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TakeoutListClient;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.RecordModeDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists programs in tabs and offers actions for each entry.
 */
public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

    private final String tag;

    private ForDigaApplication app = null;
    private RequestManager searchApi = null;
    private DownloadTaskManager downloadManager = null;
    private TransactionMonitor transactionMonitor = null;

    private boolean firstLoad = true;
    private boolean refreshing = false;
    private boolean selectionMode = false;

    private ProgramListFragment.ProgramListListener actionListener;
    private RelativeLayout bottomPanel;
    private TableLayout sceneChannelSearchCondition;
    private EditText searchEditText;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private RecyclerView recyclerView;
    private ImageView closeButton;
    private RelativeLayout containerOne;
    private RelativeLayout containerTwo;
    private TextView headerText;

    private ImageView backButton;

    private ImageView listIcon;

    private ArrayList<StatusInfo> programs;
    /**
     * Last item opened from tab 1. The handlers clear and replace it, and they assume it is
     * non-null.
     */
    private WeakReference<StatusInfo> lastItemRef;
    private AsyncRequestTask currentRequest;
    private RelativeLayout headerLayout;
    private FrameLayout fadeView;
    private ArrayList<StatusInfo> selectedItems;
    private SceneResultAdapter sceneAdapter;
    private BackgroundHandler loadQueue;
    private Timer refreshTimer;
    private Handler handler;
    private int downloadCount;
    private LinearLayout footerLayout;
    private String deviceId;
    private String lastSearchKey;

    /**
     * Time of the last accepted tap, in milliseconds from System.currentTimeMillis.
     */
    private long lastTapTime;

    private JsonParams selectedItem = null;

    private float smallTextSize = 13.0f;
    private float textSize = 14.0f;
    private AlertDialog confirmDialog = null;
    private AlertDialog confirmDialog2 = null;
    private boolean editing = false;
    ArrayList<WeakReference<StatusInfo>> itemReferences;

    /**
     * Timer task that fades the overlay view out once.
     */
    class FadeOutTask extends TimerTask {

        @Override
        public void run() {
            // A TimerTask runs on the Timer's thread, so the animation is started through the UI
            // handler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Fades fadeView from fully opaque to fully transparent over 200 ms.
                    fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1.0f, 0.0f).setDuration(200);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is set GONE after the fade because at alpha 0 it would
                            // still be laid out and still receive touches.
                            fadeView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    fadeAnimator.start();
                    return;
                }
            });
        }
    }

    // Reports the current tab and refreshes the list while the fragment is active.
    private class TabRefreshTask extends TimerTask {
        private boolean reportFlag = false;

        public TabRefreshTask(boolean reportFlag) {
            this.reportFlag = reportFlag;
        }

        @Override
        public void run() {
            // The timer can fire after the view is gone, so the view must be active and tabHost
            // must exist before either is touched.
            if (isViewActive() && tabHost != null) {
                AnalyticsTracker.getInstance().trackTabDisplay(reportFlag, tabHost.getCurrentTab());
                updateList(true);
            }
        }
    }

    private class CatalogHolder {
        Catalog catalog;
    }

    /**
     * Receives the chosen file name, or null when nothing was chosen.
     */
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
        public FrameLayout loadingView;
        public ImageView thumbnail;

        public ThumbnailViewHolder(View itemView) {

            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            loadingView = (FrameLayout) itemView.findViewById(R.id.program_loading);
        }
    }

    private class ProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemHeight;
        private final int itemWidth;
        private boolean editMode = false;
        private LayoutInflater inflater;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // View type 0 is a program row. Type 1 is a thumbnail row whose image stays hidden and
            // which shows a loading indicator only in edit mode.
            if (getItemViewType(position) == 0) {
                int tabIndex = tabHost.getCurrentTab();
                final ProgramViewHolder2 holder = (ProgramViewHolder2)viewHolder;
                final StatusInfo item = programs.get(position);
                holder.rootView.setTag(item);
                holder.titleText.setText(item.details.title);
                holder.extraInfoText.setText(item.name);
                DeviceHistory.findDeviceByDeviceId(item.details.deviceId);
                if (tabIndex == 1) {
                    holder.diskInfoLayout.setVisibility(View.VISIBLE);
                    // The record mode label is shown only for a non-empty reserveStyle other than
                    // "F".
                    if (item.details.reserveStyle != null && item.details.reserveStyle.length() > 0 && !"F".equals(item.details.reserveStyle)) {
                        holder.recModeText.setText(getString(R.string.reserve_style_input_template, item.details.reserveStyle));
                        holder.recModeText.setVisibility(View.VISIBLE);
                    } else {
                        holder.recModeText.setVisibility(View.GONE);
                    }
                    holder.divisionText.setText(getString(R.string.reserve_style_input_template, reserveLabel(item.details.reserveType)));
                } else {
                    holder.diskInfoLayout.setVisibility(View.GONE);
                }
                holder.buttonLayout.setVisibility(View.VISIBLE);
                // The listener is replaced before setChecked below, because a recycled holder
                // would otherwise report the change against the item it showed before. Binding a
                // checked item fires this listener, and the item.hidden guard keeps the item from
                // being added to selectedItems twice.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!item.hidden) {
                                // At most 30 items can be selected. On overflow, unchecking the
                                // box re-enters this listener with isChecked false, which only
                                // resets item.hidden.
                                if (selectedItems.size() < 30) {
                                    item.hidden = true;
                                    selectedItems.add(item);
                                } else {
                                    showAlert(null, getString(R.string.program_select_limit, String.valueOf(30)));
                                    holder.checkBox.setChecked(false);
                                }
                            }
                        } else {
                            selectedItems.remove(item);
                            item.hidden = false;
                        }
                        // Edit mode is on exactly while at least one item is selected.
                        if (selectedItems.isEmpty()) {
                            actionListener.setEditMode(false);
                        } else {
                            actionListener.setEditMode(true);
                        }
                    }
                });
                // item.hidden holds the checked state across rebinding.
                holder.checkBox.setChecked(item.hidden);
                if (selectionMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.actionLayout.setVisibility(View.GONE);
                    holder.menuButton.setVisibility(View.GONE);
                } else {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        // The keyboard is hidden before the submenu dialog opens.
                        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        lastTapTime = System.currentTimeMillis();
                        View submenu = getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
                        // confirmDialog holds the open submenu. It is reset to null when the
                        // dialog is cancelled and by each action that closes it.
                        confirmDialog = (AlertDialog) new AlertDialog.Builder(getActivity()).setView(submenu).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                confirmDialog = null;
                            }
                        }).show();
                        TextView titleLabel = (TextView)submenu.findViewById(R.id.program_title);
                        titleLabel.setText(item.details.title);
                        View topPlayAction = submenu.findViewById(R.id.overflow_play_top);
                        topPlayAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                if (!item.details.expired) {
                                    int kind = checkProgramStatus(item.details.contentInfo, item.details.contentInfo.deviceId);
                                    JsonParams extras = new JsonParams(item.details.contentInfo.toString());
                                    // Playing from the top zeroes both the item's resume position
                                    // and the content's resumeTime.
                                    item.details.resumePosition = 0;
                                    item.details.contentInfo.resumeTime = "0";
                                    // On tab 1, the played item is remembered through a weak
                                    // reference, so it is not kept alive by this field.
                                    // lastItemRef must be non-null here because it is cleared
                                    // first.
                                    if (tabHost.getCurrentTab() == 1) {
                                        lastItemRef.clear();
                                        lastItemRef = new WeakReference<>(item);
                                    }
                                    actionListener.onEntryAction(item.details.contentInfo, extras, kind);
                                } else {
                                    showMessage(null, getString(R.string.error_pairing_expired_for_play));
                                }
                            }
                        });
                        // Play from the top is hidden only on tab 0, while delete, convert and
                        // edit title below are shown only on tab 1.
                        if (tabIndex == 0) {
                            topPlayAction.setVisibility(View.GONE);
                        } else {
                            topPlayAction.setVisibility(View.VISIBLE);
                        }
                        View deleteAction = submenu.findViewById(R.id.overflow_delete_content);
                        deleteAction.setVisibility(View.VISIBLE);
                        deleteAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                deleteContent(item);
                            }
                        });
                        if (tabIndex == 1) {
                            deleteAction.setVisibility(View.VISIBLE);
                        } else {
                            deleteAction.setVisibility(View.GONE);
                        }
                        View convertAction = submenu.findViewById(R.id.convert_record_mode);
                        convertAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Conversion requires a premium user; other users get the
                                // induction message instead.
                                if (!AppPreferences.isPremiumUser()) {
                                    String message = getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
                                    showMessageOrRun(5, message);
                                    return;
                                }
                                RecordModeDialogFragment dialogFragment = new RecordModeDialogFragment();
                                Bundle args = new Bundle();
                                args.putSerializable("record_mode", item);
                                dialogFragment.setArguments(args);
                                dialogFragment.setCallback(new RequestManager.LoginCallback() {
                                    @Override
                                    public void onLoginResult(int resultCode, String title, String errorDetail, String transactionId) {
                                        // Result code 1 hands the transaction id to the monitor.
                                        // Code 2 shows the conversion error, with any detail
                                        // appended on a new line.
                                        if (confirmDialog2 != null) {
                                            confirmDialog2.dismiss();
                                        }
                                        confirmDialog2 = null;
                                        if (resultCode == 1) {
                                            transactionMonitor.addTransaction(transactionId);
                                    } else if (resultCode == 2) {
                                        String reason = getString(R.string.convert_error);
                                        if (errorDetail != null) {
                                            reason = reason + "\n" + errorDetail;
                                        }
                                        showMessage(null, reason);
                                    }
                                    }
                                });
                                dialogFragment.show(getFragmentManager(), null);
                            }
                        });
                        // Conversion stays allowed only when none of the rules below restricts it.
                        // The rates come from the fragment-wide deviceId, not from the item's own
                        // device. Each tariff list must be non-empty, because its last entry is
                        // read as the top rate.
                        ServiceConfig deviceServices = app.getDeviceDetails(deviceId);
                        boolean conversionRestricted = false;
                        // restricted if premium-only and not sponsored
                        if (item.details.premiumOnly && !deviceServices.sponsored) {
                            conversionRestricted = true;
                        }
                        // A null reserveStyle, or one listed in fareRates, always disables
                        // conversion.
                        if (item.details.reserveStyle != null && !ServiceConfig.fareRates.containsKey(item.details.reserveStyle)) {
                            if (!ServiceConfig.bitrateRates.containsKey(item.details.reserveStyle)) {
                                // compare bitrate rate with highest defined tariff
                                double bitRate = deviceServices.getRate(item.details.reserveStyle);
                                ArrayList<ServiceConfig.Tariff> tiers = deviceServices.tariffs;
                                double topRate = tiers.get((tiers.size() - 1)).rate;
                                // Other styles use an inclusive comparison, so a rate equal to the
                                // top tariff already restricts. On an extended device, a style
                                // starting with "4K" is restricted only when it reaches both the
                                // regular and the extra top rate. For example, with tops of 10.0
                                // and 20.0, a rate of 15.0 stays allowed.
                                if (!deviceServices.isExtended() || !item.details.reserveStyle.startsWith("4K")) {
                                    if (bitRate >= topRate) {
                                        conversionRestricted = true;
                                    }
                                } else {
                                    ArrayList<ServiceConfig.Tariff> ultraTiers = deviceServices.extraTariffs;
                                    double ultraHigh = ultraTiers.get((ultraTiers.size() - 1)).rate;
                                    if (bitRate >= topRate && bitRate >= ultraHigh) {
                                        conversionRestricted = true;
                                    }
                                }
                            } else {
                                // Styles listed in bitrateRates use a strict comparison. With a
                                // top tariff rate of 10.0, a style rate of 10.0 is still allowed
                                // and 10.5 is restricted.
                                double bitRate = ServiceConfig.bitrateRates.get(item.details.reserveStyle);
                                ArrayList<ServiceConfig.Tariff> tiers = deviceServices.tariffs;
                                double maxRate = tiers.get((tiers.size() - 1)).rate;
                                if (bitRate > maxRate) {
                                    conversionRestricted = true;
                                }
                            }
                        } else {
                            conversionRestricted = true;
                        }
                        // The submenu is inflated fresh for every tap, so an unrestricted entry
                        // keeps its default enabled state and colour without an explicit reset.
                        if (conversionRestricted) {
                            convertAction.setEnabled(false);
                            ((TextView)convertAction).setTextColor(ContextCompat.getColor(app, R.color.menu_gray_down));
                        }
                        if (tabIndex == 1) {
                            convertAction.setVisibility(View.VISIBLE);
                        } else {
                            convertAction.setVisibility(View.GONE);
                        }
                        View editTitleAction = submenu.findViewById(R.id.overflow_edit_title);
                        editTitleAction.setVisibility(View.VISIBLE);
                        editTitleAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                editTitle(item);
                            }
                        });
                        if (tabIndex == 1) {
                            editTitleAction.setVisibility(View.VISIBLE);
                        } else {
                            editTitleAction.setVisibility(View.GONE);
                        }
                        View walAction = submenu.findViewById(R.id.overflow_add_wal);
                        walAction.setVisibility(View.VISIBLE);
                        walAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                JsonParams params = new JsonParams(item.details.contentInfo.toString());
                                ContentInfo ci = item.details.contentInfo;
                                // resumeTime must hold a decimal integer string, or
                                // Integer.valueOf throws NumberFormatException.
                                actionListener.onRecordRequested(0, Integer.valueOf(ci.resumeTime).intValue(), 2, params, ci);
                                return;
                            }
                        });
                        View keywordAction = submenu.findViewById(R.id.overflow_add_favorite);
                        keywordAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionListener.showConfirmDialog(false, item.details.title, getString(R.string.input_keyword_dialog_message_for_program), new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackSearchTab(3);
                                    }
                                });
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                return;
                            }
                        });
                        View cancelAction = submenu.findViewById(R.id.overflow_cancel);
                        cancelAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                return;
                            }
                        });
                        // Gravity 80 is Gravity.BOTTOM, so the submenu sits at the bottom of the
                        // screen. The attributes are applied after show().
                        Window window = confirmDialog.getWindow();
                        WindowManager.LayoutParams windowLayout = window.getAttributes();
                        windowLayout.gravity = 80;
                        confirmDialog.getWindow().setAttributes(windowLayout);
                        return;
                    }
                });
                holder.detailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        if (tabHost.getCurrentTab() == 1) {
                            lastItemRef.clear();
                            lastItemRef = new WeakReference<>(item);
                        }
                        EventRecord eventRec = EventRecord.fromProgram(item.details);
                        actionListener.onDeviceSelected(eventRec);
                    }
                });
                // On tab 0, the detail button is INVISIBLE (4) so it keeps its space, and the disk
                // info is hidden.
                if (tabIndex != 0) {
                    holder.detailButton.setVisibility(View.VISIBLE);
                    holder.detailButton.setEnabled(true);
                } else {
                    holder.detailButton.setVisibility(4);
                    holder.diskInfoLayout.setVisibility(View.GONE);
                }
                holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        beforeItemAction();
                        lastTapTime = System.currentTimeMillis();
                        // The icon stays unclickable while the device lookup and the request run.
                        // Every early exit below turns it back on, and the background paths do so
                        // through runOnUiThread.
                        holder.downloadIcon.setClickable(false);
                        // The device lookup retries and the download request goes over the
                        // network, so both run off the UI thread.
                        Thread task = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceSettings settings = DeviceHistory.findDeviceByDeviceId(item.details.deviceId);
                                SearchDeviceResult device = downloadManager.findDeviceWithRetry(settings.dlnaDevice.getUdn());
                                if (device == null) {
                                    String message = getString(R.string.device_is_not_found_in_same_network);
                                    showMessage(null, message);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.downloadIcon.setClickable(true);
                                        }
                                    });
                                    return;
                                }
                                // A null file name means no quality was chosen, so the download is
                                // abandoned and the icon is enabled again.
                                showQualityDialog(item, new StringCallback() {
                                    @Override
                                    public void onResult(String fileName) {
                                        if (fileName == null) {
                                            holder.downloadIcon.setClickable(true);
                                            return;
                                        }
                                        Thread queueThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String ipAddress = device.getIpAddress();
                                                String userToken = settings.dlnaDevice.getAddress();
                                                TakeoutListClient.TakeoutListResponse downloadResult;
                                                String requestType = null;
                                                if (item.details.contentInfo.type.equals("channel")) {
                                                    // Ids are sent as at least four uppercase hex
                                                    // digits. For example, 16 becomes "0010" and 32736
                                                    // becomes "7FE0"; values above 0xFFFF yield more
                                                    // digits.
                                                    String networkHex = String.format("%04X", item.details.networkId);
                                                    String a1Hex = String.format("%04X", item.details.tsId);
                                                    String a2Hex = String.format("%04X", item.details.serviceId);
                                                    // The requested window is widened by TIME_MARGIN on
                                                    // both sides. Each stamp drops the "T" and keeps the
                                                    // first 14 characters, so the formatted text must
                                                    // still be at least 14 characters long after the
                                                    // removal.
                                                    String startBase = AppUtils.formatIsoTimestamp(item.details.startTime - ContentInfo.TIME_MARGIN);
                                                    String startStamp = startBase.replace("T", "").substring(0, 14);
                                                    String endBase = AppUtils.formatIsoTimestamp(item.details.endTime + ContentInfo.TIME_MARGIN);
                                                    String endStamp = endBase.replace("T", "").substring(0, 14);
                                                    downloadResult = searchApi.startChannelDownloadRequest(networkHex, a1Hex, a2Hex, startStamp, endStamp, ipAddress, userToken);
                                                } else {
                                                    // reserveType "1" maps to request kind "2", and
                                                    // anything else maps to "0". The channel branch
                                                    // leaves requestType null, and that null is what
                                                    // gets enqueued.
                                                    String reserveKind = item.details.reserveType.equals("1") ? "2" : "0";
                                                    requestType = reserveKind;
                                                    String baseStart = AppUtils.formatIsoTimestamp(item.details.startTime);
                                                    String startStamp = baseStart.replace("T", "").substring(0, 14);
                                                    // fileName must be at least 40 characters long;
                                                    // characters 32 to 39 are sent.
                                                    downloadResult = searchApi.startRecordingDownloadRequest(reserveKind, item.details.filePath, item.details.fileName.substring(32, 40), startStamp, 0, 1, ipAddress, userToken);
                                                }
                                                // Three failures are reported separately: no
                                                // response at all, a status other than "OK" (showing
                                                // the server's message when one is given), and an
                                                // empty item list.
                                                if (downloadResult == null) {
                                                    String message = getString(R.string.download_error_others);
                                                    showMessage(null, message);
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.downloadIcon.setClickable(true);
                                                        }
                                                    });
                                                    return;
                                                }
                                            if (!downloadResult.status.equals("OK")) {
                                                    String reason = downloadResult.errorMsg;
                                                    if (reason != null && !reason.isEmpty()) {
                                                        showMessage(null, reason);
                                                    } else {
                                                        showMessage(null, getString(R.string.download_error_others));
                                                    }
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            holder.downloadIcon.setClickable(true);
                                                        }
                                                    });
                                                    return;
                                                }
                                            if (downloadResult.items.size() == 0) {
                                                String message = getString(R.string.download_error_content_not_found);
                                                showMessage(null, message);
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        holder.downloadIcon.setClickable(true);
                                                    }
                                                });
                                                return;
                                            }
                                            // requestType is reassigned above, so it is copied
                                            // into a final local before the Runnable captures it.
                                            // When the first item has recordingState 1, the
                                            // copy-once confirmation comes first and the download
                                            // is enqueued with the first flag set to true.
                                            if (downloadResult.items.get(0).recordingState == 1) {
                                                    final String queuedType = requestType;
                                                    confirmCopyOnceThenRun(holder.downloadIcon, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            prepareDownload(item);
                                                            // item.level keeps the handle returned by the
                                                            // download manager. The progress and error handlers
                                                            // use it later to cancel or remove the task.
                                                            item.level = downloadManager.enqueueDownload(queuedType, item.details.filePath, item.details.contentInfo, fileName, true, false, false);
                                                        }
                                                    });
                                                } else {
                                                    prepareDownload(item);
                                                    item.level = downloadManager.enqueueDownload(requestType, item.details.filePath, item.details.contentInfo, fileName, false, false, false);
                                                }
                                                return;
                                            }
                                        });
                                        queueThread.start();
                                    }
                                });
                            }
                        });
                        task.start();
                    }
                });
                // Dismissing the error resets the first task of this content found in state 4 back
                // to state 0. It then drops that download through item.level, zeroes item.count
                // and shows the download icon again for another try.
                holder.errorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        String heading = getString(R.string.wal_download_error_title);
                        // "<BR>" tags separate the fixed error text from the item's own message.
                        String body = getString(R.string.wal_download_error_msg) + "<BR><BR>" + item.message;
                        showMessage(heading, body);
                        ArrayList<DownloadRecord> records = downloadManager.findDownloadsForRecord(item.details.contentInfo, 0);
                        for (int i = 0; i < records.size(); ++i) {
                            int taskId = records.get(i).id;
                            DownloadTaskManager.DownloadTask task = downloadManager.findTaskById(taskId);
                            if (task != null && task.getState() == 4) {
                                task.setState(0, 0, null);
                                downloadManager.removeDownload(item.level);
                                item.count = 0;
                                break;
                            }
                        }
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadIcon.setClickable(true);
                        holder.downloadIcon.setEnabled(true);
                        holder.errorIcon.setVisibility(View.INVISIBLE);
                    }
                });
                holder.downloadProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        // A level of 0 means no download is queued. Once a cancel is sent, the
                        // progress view stops taking clicks so the cancel is not sent twice.
                        if (item.level != 0) {
                            holder.downloadProgress.setClickable(false);
                            downloadManager.cancelDownload(item.level, true);
                        }
                    }
                });
                // Returns true only when there is no contentInfo. With contentInfo, the event is
                // forwarded, the scroll bar is turned off and the long click is left unconsumed.
                holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (item.details.contentInfo != null) {
                            forwardEvent(item.details.contentInfo);
                            recyclerView.setVerticalScrollBarEnabled(false);
                            return false;
                        }
                        return true;
                    }
                });
                holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean consumed = false;
                        if (item.details.contentInfo != null) {
                            consumed = actionListener.onTouch2(event);
                            // Action 1 is ACTION_UP. The pressed state is cleared by hand because
                            // the touch is handed to the listener.
                            if (event.getAction() == 1) {
                                v.setPressed(false);
                            }
                        }
                        return consumed;
                    }
                });
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        beforeItemAction();
                        // In selection mode, a tap toggles the check box instead of playing or
                        // opening details.
                        if (selectionMode) {
                            holder.checkBox.performClick();
                            return;
                        }
                        lastTapTime = System.currentTimeMillis();
                        // Items with contentInfo are played unless expired; items without it open
                        // the detail view.
                        if (item.details.contentInfo != null) {
                            if (!item.details.expired) {
                                int kind = checkProgramStatus(item.details.contentInfo, item.details.deviceId);
                                JsonParams extras = new JsonParams(item.details.contentInfo.toString());
                                if (tabHost.getCurrentTab() == 1) {
                                    lastItemRef.clear();
                                    lastItemRef = new WeakReference<>(item);
                                }
                                actionListener.onEntryAction(item.details.contentInfo, extras, kind);
                                return;
                            }
                            showMessage(null, getString(R.string.error_pairing_expired_for_play));
                        } else {
                            EventRecord record = EventRecord.fromProgram(item.details);
                            actionListener.onDeviceSelected(record);
                        }

                        return;
                    }
                });
                // Both branches set every control, because holders are recycled and may still
                // carry another item's disabled state.
                if (!item.details.enabled) {
                    holder.detailButton.setEnabled(false);
                    holder.contentLayout.setEnabled(false);
                    holder.menuButton.setEnabled(false);
                    holder.rootView.setEnabled(false);
                } else {
                    holder.detailButton.setEnabled(true);
                    holder.contentLayout.setEnabled(true);
                    holder.menuButton.setEnabled(true);
                    holder.rootView.setEnabled(true);
                }
                ServiceConfig serviceConfig = app.getDeviceDetails(item.details.deviceId);
                // Values 0 and 4 are VISIBLE and INVISIBLE, so hidden download controls still keep
                // their space in the row.
                if (serviceConfig.isActive() || serviceConfig.isRecordable()) {
                    holder.downloadLayout.setVisibility(0);
                } else {
                    holder.downloadLayout.setVisibility(4);
                }
                if (tabIndex == 1) {
                    if (item.details.pending) {
                        holder.buttonLayout.setVisibility(View.INVISIBLE);
                        holder.unviewedIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.buttonLayout.setVisibility(View.VISIBLE);
                        holder.unviewedIcon.setVisibility(View.VISIBLE);
                    }
                    // On tab 1, rows whose networkCode is "030" are collapsed. The else branch
                    // restores a recycled holder that an earlier bind collapsed.
                    if (item.details.networkCode != null && item.details.networkCode.equals("030")) {
                        if (holder.rootView.getVisibility() == 0) {
                            holder.rootView.getLayoutParams().height = 1;
                            holder.rootView.requestLayout();
                            holder.rootView.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.rootView.getVisibility() == View.GONE) {
                            holder.rootView.getLayoutParams().height = 0;
                            holder.rootView.requestLayout();
                            holder.rootView.setVisibility(View.VISIBLE);
                        }
                    }
                    // This check comes after the pending one, so a locked item always shows the
                    // buttons and the error marker whatever its pending state.
                    if (item.locked) {
                        holder.buttonLayout.setVisibility(View.VISIBLE);
                        holder.unviewedIcon.setVisibility(View.INVISIBLE);
                        holder.errorDetectIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.errorDetectIcon.setVisibility(View.INVISIBLE);
                    }
                }
                holder.reserveText.setVisibility(View.GONE);
                bindProgramView(item, holder);
            } else if (getItemViewType(position) == 1) {
                ProgramListFragment.ThumbnailViewHolder holder = (ProgramListFragment.ThumbnailViewHolder) viewHolder;
                holder.thumbnail.setVisibility(View.GONE);
                if (editMode) {
                    holder.loadingView.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingView.setVisibility(View.GONE);
                }
            }
        }
    }
}
