/*
 * Shows the devices stored in DeviceHistory alongside devices found by a network search, and
 * drives pairing, re-pairing, renaming and deletion through the host activity's PairingCallback.
 * onAttach requires the host to implement PairingCallback, onCreateView binds the views and
 * adapters, and onStart loads the stored devices, starts a search and then either resumes a
 * pending pairing or asks for the pairing list. The public onSearchResult, onNoticeListResult,
 * onPairingResult and onDeleteResult methods merge incoming data into the two row lists, persist
 * changes through DeviceHistory, resize the lists and refresh the navigation buttons. The nested
 * dialog fragments reach back through a weak reference and act on selectedRegisteredItem,
 * selectedPosition and selectedUsableItem, so those fields must be set before a dialog is shown.
 * Error strings go through the handler, which shows one error dialog at a time.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Handles taps on the navigation and guide views and on rows of both lists itself; both ListViews
 * register this instance as their item listener.
 */
public class PairingDeviceRegistFragment extends ListenableFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Same object as this; handed to the dialogs through setParent so they can reach the
     * fragment's fields.
     */
    private PairingDeviceRegistFragment self = this;
    private UsableDeviceAdapter usableAdapter;
    private RegisteredDeviceAdapter registeredAdapter;
    /**
     * Used to check for running downloads and to cancel them before pairing or deleting; it is
     * fetched again in onCreateView.
     */
    private DownloadTaskManager downloadManager = null;
    /**
     * Used only after a local device is deleted, to drop queued items for that device's UDN.
     */
    private DownloadManager downloadQueue = null;

    private Activity activity;
    /**
     * Value from callback.getPairingMode(). Mode 2 lets the next text show and suppresses the
     * detail guide; mode 1 makes the back image visible when the view is created.
     */
    private int deviceMode;

    private LoadingDialog progressDialog = null;
    private LoadingDialog searchProgressDialog = null;
    private DeleteConfirmDialog deleteConfirmDialog = null;
    private WarningDialog warningDialog = null;
    private PairingResultDialog resultDialog = null;
    private DeleteDeviceDialog deleteDialog = null;
    private ChangeNameDialog changeNameDialog = null;
    /**
     * Non-null while an error dialog is open; the handler drops new messages until OK or cancel
     * sets it back to null.
     */
    private AlertDialog.Builder errorDialogBuilder = null;
    /**
     * Kept in a field so onStop can dismiss a pending cancel-download question.
     */
    private OkCancelDialog cancelDownloadDialog = null;

    private ListView registeredDeviceList;
    private ListView usableDeviceList;
    private TextView nextText;
    private ImageView backImage;
    private TextView useRegistNumberText;
    private TextView tutorialStartText;
    private LinearLayout usableNotFoundLayout;
    private RelativeLayout devRegistGuideView;
    private RelativeLayout detailGuideView;
    private ImageView guideDetailCircle;
    private ImageView guideDetailStroke;
    private TextView guideDetailText;
    private TextView noRegisteredDeviceText;
    private LinearLayout bottomBar;
    private TextView registeredDeviceText;
    private TextView guideChooseDeviceText;
    private ImageView guideRectangle;
    private ImageView guideSupportPage;
    private TextView supportGuideDescription;
    /**
     * Cell heights are read once from the layout params in onCreateView; the resize code sets a
     * list height to a cell height times its row count, e.g. 3 rows at 72 px gives 216 px.
     */
    private int registeredCellHeight;
    private int usableCellHeight;

    /**
     * The adapters are built on these same list objects, so code changes them in place and then
     * calls notifyDataSetChanged instead of replacing them.
     */
    private ArrayList<DeviceItem> registeredDevices = new ArrayList<DeviceItem>();
    private ArrayList<DeviceItem> usableDevices = new ArrayList<DeviceItem>();

    private int screenWidth = 0;

    /**
     * Index of the registered row last tapped; DeleteDeviceDialog, onDeleteResult and
     * refreshSelectedDeviceName remove or read the row at this index.
     */
    private int selectedPosition;
    /**
     * Registered row last tapped in the list; the warning, delete and confirm dialogs all read it.
     */
    private DeviceItem selectedRegisteredItem;
    /**
     * Row that pairing acts on: set by a tap on the search list, or set to the registered row by
     * the re-pair actions in WarningDialog.
     */
    private DeviceItem selectedUsableItem = null;

    /**
     * Time of the last accepted detail tap in registered rows, used with isClickAllowed.
     */
    private long lastClickTime = 0;
    /**
     * Both fields point to the entry list of the last successful notice-list result, or to fresh
     * empty lists after a failed one.
     */
    private ArrayList<MachineInfo> registeredPairingEntries = null;
    private ArrayList<MachineInfo> previousPairingEntries = null;
    private ArrayList<MachineInfo> pairingEntries = null;
    /**
     * Ids collected for the unregister or remove request; the confirm dialog appends one id and
     * onDeleteResult clears the list.
     */
    private ArrayList<String> pendingUnregisterIds = new ArrayList<String>();
    private boolean searchingFlag = false;
    /**
     * True while a re-pair or extend started from WarningDialog is pending; it sends
     * onPairingResult into the branch that shows PairingResultDialog.
     */
    private boolean pairingInProgress = false;
    /**
     * When set through setResumePairing, the next onStart calls startPairing with the current
     * selectedUsableItem instead of refreshing the pairing list, then clears the flag.
     */
    private boolean resumeFlag = false;
    /**
     * Both guide flags are loaded from AppPreferences in onCreateView and written back as false
     * when the user taps the guide away.
     */
    private boolean showDeviceGuide;
    private boolean showDetailGuide;
    /**
     * Guide sizes in dp; guideMarginSide, guideLineLength and guideOffsetLarge are multiplied by
     * the display density where used, e.g. 40 dp at density 2.0 becomes 80 px.
     */
    private final int guideBoxHeight = 65;
    private final int guideMarginSide = 8;
    private final int guideMarginTop = 8;
    private final int guideOffsetLarge = 24;
    private final int guideLineLength = 40;
    private final int guideOffsetSmall = 14;
    private final double guideTextSizeDp = 24.0;
    private final double guideHeightDp = 60.0;
    private final double guideWidthDp = 60.0;
    private final double pairingTimeoutMillis = 1000;
    private final double guideDelayDp = 30.0;

    /**
     * States returned by getStateFromDate. WarningDialog compares against the literals "OVERDUE"
     * and "EXCEED", so these values must stay as they are.
     */
    private final String STATE_WARNING = "WARNING";
    private final String STATE_OVERDUE = "OVERDUE";
    private final String STATE_USABLE = "USABLE";
    private final String STATE_EXCEED = "EXCEED";

    private PairingCallback callback;

    /**
     * The host activity must implement this; onAttach throws otherwise. The fragment handles
     * search, pairing-list, pairing and delete outcomes in its public on...Result methods.
     */
    public interface PairingCallback {
        void onRemotePairingPending();
        void startDeviceSearch();
        void stopDeviceSearch();
        void refreshPairingList();
        void onDeviceSelected(final DeviceSettings device);
        void sendRemoveRequest(String udn);
        void sendUnregister(final ArrayList<String> udnList, String method);
        void sendPairingRequest(boolean sendEmail, String ipAddress, String pairingPort, String pairingDtcpPort, String deviceName);
        void sendChecked(String udn, boolean isChecked);
        int getPairingMode();
        boolean isDeviceSearchPending();
    }

    /**
     * Rebuilds the registered rows from DeviceHistory, each one marked registered, offline and
     * without an IP address; onSearchResult later marks the ones it finds as online and fills in
     * their address.
     */
    public void loadRegisteredDevices() {
        ArrayList<DeviceSettings> arrayList = DeviceHistory.getHistoryList();

        ArrayList<DeviceItem> tmpDevices = new ArrayList<DeviceItem>();

        // With no history list the current rows are kept as they are and only the empty-list text
        // is shown.
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                DeviceItem item = new DeviceItem();
                item.isRegistered = true;
                item.isOnline = false;
                item.device = arrayList.get(i);
                item.ipAddress = null;
                tmpDevices.add(item);
            }

            // Cleared and refilled in place because the adapter holds this same list object.
            registeredDevices.clear();
            registeredDevices.addAll(tmpDevices);

            registeredAdapter.notifyDataSetChanged();

            if (registeredDevices.size() != 0) {
                noRegisteredDeviceText.setVisibility(View.GONE);
            } else {
                noRegisteredDeviceText.setVisibility(View.VISIBLE);
            }
        } else {
            noRegisteredDeviceText.setVisibility(View.VISIBLE);
        }

        // List height follows the row count, e.g. 4 rows at 60 px each gives 240 px and no rows
        // gives a height of 0.
        ViewGroup.LayoutParams lp = registeredDeviceList.getLayoutParams();
        lp.height = usableCellHeight * registeredDevices.size();
        registeredDeviceList.setLayoutParams(lp);
        registeredDeviceList.invalidateViews();
    }

    /**
     * Copies the nickname stored in DeviceHistory into the row at selectedPosition for a remote
     * row. It expects selectedPosition to still index the list and the history to hold a device
     * with that remote id.
     */
    public void refreshSelectedDeviceName() {
        if (registeredDevices.get(selectedPosition).device.isRemoteDevice()) {
            DeviceSettings dev = DeviceHistory.findByRemoteId(registeredDevices.get(selectedPosition).device.getRemoteId());
            registeredDevices.get(selectedPosition).device.setNickname(dev.getNickname());
        }
        registeredAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the non-short-circuit |, so both visibilities are read; true when either the back image
     * or the next text is visible.
     */
    public boolean isNavigationVisible() {
        return backImage.getVisibility() == View.VISIBLE | nextText.getVisibility() == View.VISIBLE;
    }

    /**
     * Calls onRemotePairingPending once, no matter how many remote rows match, when any remote row
     * is waiting for approval or approved.
     */
    private void checkRemoteApprovals() {
        boolean unavailable = false;
        DeviceSettings setting;
        for (int i = 0; i < registeredDevices.size(); i++) {
            setting = registeredDevices.get(i).device;
            if (setting.isRemoteDevice()) {
                if (setting.isApprovalWaiting() || setting.isApproved()) {
                    unavailable = true;
                }
            }
        }
        if (unavailable) {
            callback.onRemotePairingPending();
        }
    }

    /**
     * Sets the navigation from the rows. A row enables navigation when it is remote type "0", has
     * a UDN and is in state WARNING, USABLE or OVERDUE, or when it is another type with approval
     * state "1". In mode 2 only the next text follows that result; otherwise the next text is
     * hidden and the back image follows it.
     */
    private void updateNavigationVisibility() {
        boolean registered = registeredDevices.size() != 0;
        boolean remoteMode = deviceMode == 2;
        boolean enabledDevice = false;
        for (int i = 0; i < registeredDevices.size(); i++) {
            // Remote type "0" is what onPairingResult writes for a device paired from the search
            // list; addRemoteDevice writes "1".
            if (registeredDevices.get(i).device.getRemoteType().equals("0")) {
                if (registeredDevices.get(i).device.dlnaDevice.getUdn() != null) {
                    String ret = getPairingState(registeredDevices.get(i));
                    // EXCEED is the only state left out, so a row whose expire date is "0" does
                    // not enable navigation.
                    if (STATE_WARNING.equals(ret) || STATE_USABLE.equals(ret) || STATE_OVERDUE.equals(ret)) {
                        enabledDevice = true;
                        break;
                    }
                }
            } else if (registeredDevices.get(i).device.getApprovalState().equals("1")) {
                enabledDevice = true;
                break;
            }
        }

        if (registered) {
            noRegisteredDeviceText.setVisibility(View.GONE);
        } else {
            noRegisteredDeviceText.setVisibility(View.VISIBLE);
        }

        if (remoteMode) {
            if (enabledDevice) {
                nextText.setVisibility(View.VISIBLE);
            } else {
                nextText.setVisibility(View.GONE);
            }
        } else {
            nextText.setVisibility(View.GONE);
            if (enabledDevice) {
                backImage.setVisibility(View.VISIBLE);
                // Returns early so the hide at the end does not undo the back image just shown.
                return;
            }
        }
        backImage.setVisibility(View.GONE);
    }

    /**
     * Draws a rounded outline over the first row of the usable list, with a vertical line rising
     * from its top edge, into a bitmap shown by guideRectangle, and places the choose-device text
     * at the top of the line. The bitmap spans from the registered header down to 130 dp below it;
     * offset is the distance from that header to the usable list. Example at density 2.0 with the
     * header at 200 px and the list at 600 px: offset 400, the box spans 400 to 531, the line runs
     * from 400 up to 320.
     */
    private void drawDeviceGuide() {
        float density = ForDigaApplication.getInstance().getDensity();

        Rect windowRect = new Rect();
        Rect rootViewRect = new Rect();
        usableDeviceList.getGlobalVisibleRect(windowRect);
        registeredDeviceText.getGlobalVisibleRect(rootViewRect);

        int viewWidth = windowRect.right - windowRect.left;
        int viewHeight = (int) (130.0f * density + 0.5f) + rootViewRect.top;
        int offset = (windowRect.top - rootViewRect.top);
        // Bitmap.createBitmap throws for a zero width or height, which happens while the list has
        // not been laid out.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0f * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.white));

        float padding = guideMarginSide * density;
        float top = offset;
        // Adding 0.5 before the int casts rounds the pixel edges to the nearest whole pixel; the
        // box is 65.5 dp tall.
        RectF rectF = new RectF((int) (padding + 0.5f), top, (int) (viewWidth - padding + 0.5f), (int) (65.5f * density + top));
        canvas.drawRoundRect(rectF, 5.0f, 5.0f, paint);
        // The line is drawn from the box's top edge upward by guideLineLength dp, in the
        // horizontal middle of the bitmap.
        canvas.drawLine(viewWidth / 2, top, viewWidth / 2, top - guideLineLength * density, paint);

        guideChooseDeviceText.setY(top - guideLineLength * density);
        guideChooseDeviceText.setVisibility(View.VISIBLE);
        // Shifts the image up so its drawn content lines up with the list on screen.
        guideRectangle.setY(top - 54.0f * density);

        guideRectangle.setImageBitmap(bitmap);
    }

    /**
     * Moves the detail guide's circle, stroke and text down to the registered header. The offset
     * is the header's top minus the guide view's top plus guideOffsetLarge dp and 32.5 px, e.g. at
     * density 3.0 that extra part is 72 + 32.5, truncated to 104. setY with getTop() plus the
     * offset gives the same result on repeated calls, so calling this on each layout pass does not
     * keep moving the views.
     */
    private void layoutDetailGuide() {
        float density = ForDigaApplication.getInstance().getDensity();

        Rect windowRect = new Rect();
        Rect rectRect = new Rect();
        registeredDeviceText.getGlobalVisibleRect(windowRect);
        detailGuideView.getGlobalVisibleRect(rectRect);

        int offset = windowRect.top - rectRect.top + (int) (guideOffsetLarge * density + 32.5);

        detailGuideView.setVisibility(View.VISIBLE);
        guideDetailCircle.setY(guideDetailCircle.getTop() + offset);
        guideDetailStroke.setY(guideDetailStroke.getTop() + offset);
        guideDetailText.setY(guideDetailText.getTop() + offset);
    }

    /**
     * Only when nothing is selected, picks the first row that is either a local device in state
     * WARNING, USABLE or OVERDUE or a remote device that is approved. If none qualifies, the
     * selection stays empty.
     */
    private void selectDefaultDevice() {
        if (DeviceHistory.getSelectedDevice() == null) {
            for (int i = 0; i < registeredDevices.size(); i++) {
                DeviceSettings dev = registeredDevices.get(i).device;
                if (dev.isLocalDevice()) {
                    String ret = getPairingState(dev);
                    if (!(STATE_WARNING.equals(ret) || STATE_USABLE.equals(ret) || STATE_OVERDUE.equals(ret))) {
                        continue;
                    }
                } else if (!dev.isApproved()) {
                    continue;
                }
                DeviceHistory.selectDevice(dev);
                break;
            }
        }
    }

    /**
     * Only when no renderer is set, picks the first local row whose DLNA device reports the
     * "MC_DMRS" service.
     */
    private void selectDefaultRenderer() {
        if (DeviceHistory.getRendererDevice() == null) {
            for (int i = 0; i < registeredDevices.size(); i++) {
                DeviceSettings dev = registeredDevices.get(i).device;
                if (!dev.isLocalDevice()) {
                    continue;
                }
                if (!dev.dlnaDevice.hasService("MC_DMRS")) {
                    continue;
                }
                DeviceHistory.selectRenderer(dev);
                break;
            }
        }
    }

    /**
     * Reads the field selectedUsableItem rather than the parameter; every caller shown passes that
     * same field. The progress dialog is shown first and dismissed on each path that leads to a
     * dialog or error instead of a request.
     */
    private void startPairing(final DeviceItem selectedUsableItem) {
        progressDialog.show();
        ArrayList<DeviceSettings> regDevices = DeviceHistory.getHistoryList();
        // A history of exactly 15 entries stops here with the maximum-device error.
        if (regDevices != null && regDevices.size() == 15) {
            progressDialog.dismiss();
            Message message = Message.obtain();
            message.obj = getResources().getString(R.string.error_max_regist_device);
            handler.sendMessage(message);
            return;
        }
        // A row loaded from history has no IP address until onSearchResult has seen the device
        // online.
        final String ipAddress = this.selectedUsableItem.ipAddress;
        final String pairingPort = this.selectedUsableItem.device.dlnaDevice.getPairingPort();
        final String pairingDtcpPort = this.selectedUsableItem.device.dlnaDevice.getPairingDtcpPort();

        // getActiveNetworkInfo returns null when there is no active network, which leads to the
        // network error below.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (this.downloadManager.isDownloadInProgress()) {
                progressDialog.dismiss();
                // While a download runs, the user must agree to cancel it before the pairing
                // request is sent; agreeing shows the progress dialog again.
                cancelDownloadDialog = new OkCancelDialog(getActivity(), getString(R.string.alert_cancel_download_for_pairing), new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onPositive() {
                        cancelDownloadDialog = null;
                        progressDialog.show();
                        // The request is handed to cancelAllAndRun as a Runnable instead of being
                        // sent here directly.
                        downloadManager.cancelAllAndRun(false, new Runnable() {
                            @Override
                            public void run() {
                                callback.sendPairingRequest(false, ipAddress, pairingPort, pairingDtcpPort, null);
                            }
                        });
                    }

                    @Override
                    public void onNegative() {
                        // Declining sends no request and leaves the progress dialog dismissed.
                        cancelDownloadDialog = null;
                    }
                });
                cancelDownloadDialog.show();
            } else {
                callback.sendPairingRequest(false, ipAddress, pairingPort, pairingDtcpPort, null);
            }
            return;
        }
        progressDialog.dismiss();
        Message message = Message.obtain();
        message.obj = getResources().getString(R.string.error_message_mobile_network_err);
        handler.sendMessage(message);
    }

    /**
     * Both overloads map the device's expire date through getStateFromDate.
     */
    public String getPairingState(DeviceItem deviceItem) {
        return getPairingState(deviceItem.device);
    }

    public String getPairingState(DeviceSettings deviceSettings) {
        return getStateFromDate(deviceSettings.getExpireDate());
    }

    /**
     * Finishes a delete started by DeleteConfirmDialog. It relies on selectedRegisteredItem and
     * selectedPosition still naming the row chosen when the delete was confirmed. Status 1 removes
     * the device from history, its download records and the list, picks new defaults and, for a
     * local device, clears its downloads; any other status shows the delete error. Remote
     * approvals are checked either way.
     */
    public void onDeleteResult(final int status, final String deviceId, final String deviceSvcUri) {
        // Cleared first so the next delete sends only its own id.
        pendingUnregisterIds.clear();
        progressDialog.dismiss();
        if (status == 1) {
            final DeviceSettings device = selectedRegisteredItem.device;
            DeviceHistory.removeDevice(device);
            DownloadDatabase.deleteByKey(device.getDownloadKey());

            registeredDevices.remove(selectedPosition);
            selectDefaultDevice();
            selectDefaultRenderer();

            ViewGroup.LayoutParams lp = registeredDeviceList.getLayoutParams();
            lp.height = usableCellHeight * registeredDevices.size();
            registeredDeviceList.setLayoutParams(lp);
            registeredAdapter.notifyDataSetChanged();
            registeredDeviceList.invalidateViews();
            if (device.isLocalDevice()) {
                // Download cleanup for the removed UDN is handed to cancelAllAndRun; the device is
                // captured as a final local for the Runnable.
                downloadManager.cancelAllAndRun(false, new Runnable() {
                    @Override
                    public void run() {
                        downloadQueue.removeItemsOf(device.dlnaDevice.getUdn());
                        downloadManager.deleteDownloadsByDevice(device.dlnaDevice.getUdn());
                    }
                });
            }
            // An empty selection after the delete is reported to analytics as a no-login state.
            if (DeviceHistory.getSelectedDevice() == null) {
                AnalyticsTracker.getInstance().trackNoLogin();
            }
            updateNavigationVisibility();
        } else {
            Message message = Message.obtain();
            message.obj = getResources().getString(R.string.error_message_delete_pairing);
            handler.sendMessage(message);
        }
        checkRemoteApprovals();
    }

    /**
     * Merges the server's pairing entries into the registered rows. Only status 1 is processed;
     * otherwise both entry fields become empty lists. First, per entry, it drops remote rows that
     * duplicate a live type-"0" entry and copies entry data into matching local and remote rows.
     * Then rows with no live entry are reset, the selection is repaired, and search rows already
     * registered are removed. In both cases the search is started if the host has one pending, and
     * the progress dialog is dismissed.
     */
    public void onNoticeListResult(final int status, final String deviceName, final String timeout, final ArrayList<MachineInfo> entryList) {
        if (status == 1) {
            registeredPairingEntries = entryList;
            pairingEntries = registeredPairingEntries;

            int index = -1;
            // pairingEntries and entryList are the same list here, so index i addresses both.
            for (int i = 0; i < pairingEntries.size(); i++) {
                if (pairingEntries.get(i).remoteType.equals("0")) {
                    String ret = getStateFromDate(pairingEntries.get(i).expireDate);
                    if (STATE_USABLE.equals(ret) || STATE_WARNING.equals(ret)) {
                        // index is reset for each entry so a match from an earlier entry cannot
                        // carry over.
                        index = -1;
                        for (int j = 0; j < registeredDevices.size(); j++) {
                            // A remote-type row with the same remote id as a type-"0" entry in
                            // state USABLE or WARNING is dropped from both the list and the
                            // history.
                            if (registeredDevices.get(j).device.isRemoteDevice() && registeredDevices.get(j).device.getRemoteId() != null && pairingEntries.get(i).remoteId != null && registeredDevices.get(j).device.getRemoteId().equals(pairingEntries.get(i).remoteId)) {
                                index = j;
                                break;
                            }
                        }

                        if (index >= 0) {
                            DeviceSettings device = DeviceHistory.findByRemoteId(pairingEntries.get(i).remoteId);
                            if (device != null && device.isRemoteDevice()) {
                                DeviceHistory.removeDevice(device);
                            }
                            // Removing shifts the later rows down; the loop over rows that follows
                            // runs over the shortened list.
                            registeredDevices.remove(index);
                        }
                    }
                }

                // Still inside the entry loop: each row is compared with entry i.
                for (int j = 0; j < registeredDevices.size(); j++) {
                    if (registeredDevices.get(j).device.isLocalDevice()) {
                        // Local rows are matched by UDN, and only against type-"0" entries.
                        if (entryList.get(i).remoteType.equals("0") && registeredDevices.get(j).device.dlnaDevice.getUdn().equals(entryList.get(i).udn)) {
                            DeviceSettings device = registeredDevices.get(j).device;
                            // Remove flag "1" sets the expire date to "0", which getStateFromDate
                            // reports as EXCEED, and clears the pairing key; an entry date of "0"
                            // clears the key the same way.
                            if ("1".equals(entryList.get(i).removeFlag)) {
                                device.setExpireDate("0");
                                device.setPairingKey("");
                                device.setPaired(false);
                            } else {
                                device.setExpireDate(entryList.get(i).expireDate);
                                if (entryList.get(i).expireDate.equals("0")) {
                                    device.setPairingKey("");
                                    device.setPaired(false);
                                }
                                device.setRemoteId(entryList.get(i).remoteId);
                            }
                            DeviceHistory.recordDevice(device);
                        }
                    } else {
                        // A remote row added by addRemoteDevice has a passcode but no remote id; a
                        // matching passcode binds it to this entry's remote id.
                        if (registeredDevices.get(j).device.getRemoteId() == null && registeredDevices.get(j).device.getPasscode() != null &&
                                registeredDevices.get(j).device.getPasscode().equals(entryList.get(i).passcode)) {
                            registeredDevices.get(j).device.setRemoteId(entryList.get(i).remoteId);
                        }
                        // First true when the ids match; inside the branch b1 is reused to mean
                        // that the copy is skipped because the entry is type "0" and not in state
                        // USABLE or WARNING.
                        boolean b1 = registeredDevices.get(j).device.getRemoteId() != null && registeredDevices.get(j).device.getRemoteId().equals(entryList.get(i).remoteId);
                        if (b1) {
                            if (!"1".equals(entryList.get(i).removeFlag)) {
                                b1 = false;
                                if (entryList.get(i).remoteType.equals("0")) {
                                    String ret = getStateFromDate(entryList.get(i).expireDate);
                                    if (!(STATE_USABLE.equals(ret) || STATE_WARNING.equals(ret))) {
                                        b1 = true;
                                    }
                                }
                                if (!(b1)) {
                                    DeviceSettings device = registeredDevices.get(j).device;
                                    device.setAccountName(entryList.get(i).accountName);
                                    device.setPairedUdn(entryList.get(i).udn);
                                    device.setExpireDate(entryList.get(i).expireDate);
                                    device.setPasscode(entryList.get(i).passcode);
                                    device.setRemoteType(entryList.get(i).remoteType);
                                    device.setApprovalState(entryList.get(i).approvalState);
                                    DeviceHistory.recordDevice(device);

                                    // A remote row that has just become approved becomes the
                                    // selected device when nothing is selected.
                                    if (device.isApproved() && DeviceHistory.getSelectedDevice() == null) {
                                        DeviceHistory.selectDevice(device);
                                    }
                                }
                            } else {
                                DeviceSettings device = registeredDevices.get(j).device;
                                // Removed entries move the approval state on: waiting becomes "3";
                                // approved becomes "4", with its download records and paired UDN
                                // cleared; timed out or rejected becomes "4".
                                if (device.isApprovalWaiting()) {
                                    device.setApprovalState("3");
                                } else if (device.isApproved()) {
                                    device.setApprovalState("4");
                                    DownloadDatabase.deleteByKey(device.getDownloadKey());
                                    device.setPairedUdn("");
                                } else if (device.isApprovalTimedOut() || device.isApprovalRejected()) {
                                    device.setApprovalState("4");
                                } else {
                                    // Rows in any other approval state keep their remote id and
                                    // are not recorded again.
                                    continue;
                                }
                                device.setRemoteId("");
                                DeviceHistory.recordDevice(device);
                            }
                        }
                    }
                }
            }
            // Finds registered rows that have no live entry. A local row counts as found only when
            // its first UDN match has an expire date other than "0". A remote row counts as found
            // when an entry with its remote id is of a type other than "0", or is type "0" in
            // state WARNING or USABLE.
            for (int i = 0; i < registeredDevices.size(); i++) {
                boolean isFind = false;
                for (int j = 0; j < pairingEntries.size(); j++) {
                    if (registeredDevices.get(i).device.isLocalDevice()) {
                        if (registeredDevices.get(i).device.dlnaDevice.getUdn().equals(pairingEntries.get(j).udn)) {
                            // Only the first entry with the same UDN is looked at because of the
                            // break.
                            isFind = !pairingEntries.get(j).expireDate.equals("0");
                            break;
                        }
                    } else {
                        boolean b1 = registeredDevices.get(i).device.getRemoteId() != null && registeredDevices.get(i).device.getRemoteId().equals(entryList.get(j).remoteId);
                        if (b1) {
                            b1 = false;
                            if (!"0".equals(entryList.get(j).remoteType)) {
                                b1 = true;
                            } else {

                                String ret = getStateFromDate(entryList.get(j).expireDate);
                                if (STATE_WARNING.equals(ret) || STATE_USABLE.equals(ret)) {
                                    b1 = true;
                                }
                            }
                            if ((b1)) {
                                isFind = true;
                                break;
                            }
                        }
                    }
                }
                // Rows not found get the same reset as entries with the remove flag: local rows
                // get expire date "0" and no pairing key; remote rows move on in approval state
                // and lose their remote id.
                if (!isFind) {
                    DeviceSettings device = registeredDevices.get(i).device;
                    if (device.isLocalDevice()) {
                        device.setExpireDate("0");
                        device.setPairingKey("");
                        device.setPaired(false);
                    } else {
                        if (device.isApprovalWaiting()) {
                            device.setApprovalState("3");
                        } else if (device.isApproved()) {
                            device.setApprovalState("4");
                            DownloadDatabase.deleteByKey(device.getDownloadKey());
                            device.setPairedUdn("");
                        } else if (device.isApprovalTimedOut() || device.isApprovalRejected()) {
                            device.setApprovalState("4");
                        } else {
                            // Remote rows in other approval states are skipped and not recorded.
                            continue;
                        }
                        device.setRemoteId("");
                    }
                    DeviceHistory.recordDevice(device);
                }
            }

            // A selected remote device that is no longer approved is dropped, so that
            // selectDefaultDevice below can pick a replacement.
            DeviceSettings selectedRemote = DeviceHistory.getSelectedDevice();
            if (selectedRemote != null) {
                if (!selectedRemote.isLocalDevice() && !(selectedRemote.isApproved())) {
                    DeviceHistory.clearSelectedDevice();
                }
            }

            selectDefaultDevice();
            ViewGroup.LayoutParams lp = registeredDeviceList.getLayoutParams();
            lp.height = usableCellHeight * registeredDevices.size();
            registeredDeviceList.setLayoutParams(lp);
            registeredAdapter.notifyDataSetChanged();
            registeredDeviceList.invalidateViews();
            updateNavigationVisibility();

            // Removes from the search list any device whose UDN matches a registered local row.
            for (int i = 0; i < usableDevices.size(); i++) {
                for (int j = 0; j < registeredDevices.size(); j++) {
                    if (registeredDevices.get(j).device.isLocalDevice()) {
                        if (registeredDevices.get(j).device.dlnaDevice.getUdn().equals(usableDevices.get(i).device.dlnaDevice.getUdn())) {
                            usableDevices.remove(i);
                            ViewGroup.LayoutParams lp2 = usableDeviceList.getLayoutParams();
                            lp2.height = registeredCellHeight * usableDevices.size();
                            usableDeviceList.setLayoutParams(lp2);
                            usableAdapter.notifyDataSetChanged();
                            usableDeviceList.invalidateViews();
                            // Steps back so that the row which moved into index i is checked on
                            // the next pass.
                            i--;
                            break;
                        }
                    }
                }
            }
        } else {
            registeredPairingEntries = new ArrayList<MachineInfo>();
            pairingEntries = new ArrayList<MachineInfo>();
        }
        // Starts a search the host had queued while the list request was running.
        if (callback.isDeviceSearchPending()) {
            callback.startDeviceSearch();
        }
        progressDialog.dismiss();
    }

    /**
     * Shows a non-cancelable dialog with an underlined title and a WebView. Despite its name, the
     * url argument is passed as the HTML content itself. The dialog appears only once the page has
     * finished loading, and its OK button shows the progress dialog and sends the radio button's
     * checked state for the device's UDN.
     */
    public void showUsageStateDialog(final DeviceSettings settings, final String url) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
        final RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_usage_state, null);
        String title = getString(R.string.usage_state_title);
        Spannable spannable = new SpannableString(title);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // The underline covers the whole title, from index 0 to its length.
        spannable.setSpan(underlineSpan, 0, title.length(), 0);
        ((TextView)dialogLayout.findViewById(R.id.title)).setText(spannable);
        WebView webView = (WebView)dialogLayout.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setAllowFileAccess(false);
        // On API 19 and later the WebView is drawn in a software layer.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        final RadioButton okCheck = (RadioButton) dialogLayout.findViewById(R.id.ok);
        // Not cancelable, so the only way to close it is OK, which always sends sendChecked.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogLayout).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressDialog.show();
                boolean checked = okCheck.isChecked();
                callback.sendChecked(settings.dlnaDevice.getUdn(), checked);
            }
        }).create();
        // The dialog is shown from onPageFinished, so it appears with its content already
        // rendered.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialog.show();
            }
        });
        // A null base URL with the text/html type renders the string as a page rather than
        // fetching it.
        webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
    }

    /**
     * Merges a search result into both lists. Results outside region "JP" are dropped. Search rows
     * are matched by MAC address and refreshed; registered local rows are matched by UDN and
     * marked online. Unmatched devices are added as new search rows, and rows not in the result
     * are taken offline or removed. It ends by setting the empty-state views and redrawing the
     * guide.
     */
    public void onSearchResult(final ArrayList<SearchDeviceResult> results) {
        ArrayList<DeviceItem> displayDevices = new ArrayList<DeviceItem>();
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                DeviceItem item = new DeviceItem();
                item.device = new DeviceSettings();
                item.device.dlnaDevice = results.get(i).ddd;
                item.device.setModelName(item.device.dlnaDevice.getModelName());
                item.device.setModelNumber(item.device.dlnaDevice.getModelNumber());
                item.ipAddress = results.get(i).getIpAddress();
                item.isRegistered = false;

                // The cap looks at the current list sizes, not at how many were added in this
                // call, e.g. 30 registered and 20 search rows already reach 50 and every result is
                // skipped.
                if (item.device.dlnaDevice.isRegion("JP") && ((registeredDevices.size() + usableDevices.size()) < 50)) {
                    displayDevices.add(item);
                }
            }
        }

        // The search progress shown by onStart closes here, even for a null result.
        searchProgressDialog.dismiss();
        if (showDeviceGuide) {
            devRegistGuideView.setVisibility(View.VISIBLE);
        }
        if (displayDevices != null) {
            for (int i = 0; i < displayDevices.size(); i++) {
                boolean isFind = false;

                for (int j = 0; j < usableDevices.size(); j++) {
                    // Search rows are matched by MAC address; a match takes over the new device
                    // data and IP address and is marked online.
                    if (usableDevices.get(j).device.dlnaDevice.getMacAddress().equals(displayDevices.get(i).device.dlnaDevice.getMacAddress())) {
                        usableDevices.get(j).device = displayDevices.get(i).device;
                        usableDevices.get(j).ipAddress = displayDevices.get(i).ipAddress;
                        usableDevices.get(j).isOnline = true;
                        isFind = true;
                        break;
                    }
                }

                boolean isRegistered = false;

                for (int k = 0; k < registeredDevices.size(); k++) {
                    // Registered rows are matched by UDN, and only rows with a UDN that are not
                    // remote.
                    if (registeredDevices.get(k).device.dlnaDevice.getUdn() != null && !registeredDevices.get(k).device.isRemoteDevice()) {
                        if (registeredDevices.get(k).device.dlnaDevice.getUdn().equals(displayDevices.get(i).device.dlnaDevice.getUdn())) {
                            String prevUdn = registeredDevices.get(k).device.getExpireDate();
                            registeredDevices.get(k).isOnline = true;
                            registeredDevices.get(k).ipAddress = displayDevices.get(i).ipAddress;

                            if (registeredDevices.get(k).device.isLocalDevice() && !(registeredDevices.get(k).device.getExpireDate().equals(prevUdn))) {
                                registeredDevices.get(k).device.setExpireDate(prevUdn);
                                DeviceHistory.recordDevice(registeredDevices.get(k).device);
                            }

                            // A changed location replaces the row's DLNA device, and the stored
                            // copy when one is found, so later pairing reads ports from the
                            // current description.
                            if (!registeredDevices.get(k).device.dlnaDevice.getLocation().equals(displayDevices.get(i).device.dlnaDevice.getLocation())) {
                                DeviceItem item = registeredDevices.get(k);
                                item.device.dlnaDevice = displayDevices.get(i).device.dlnaDevice;
                                registeredDevices.set(k, item);
                                String udid = item.device.dlnaDevice.getUdn();
                                DeviceSettings updateItem = DeviceHistory.findByUdn(udid);
                                if (updateItem != null) {
                                    updateItem.dlnaDevice = item.device.dlnaDevice;
                                    DeviceHistory.recordDevice(updateItem);
                                }
                            }
                            registeredAdapter.notifyDataSetChanged();
                            registeredDeviceList.invalidateViews();
                            isRegistered = true;
                        }
                    }
                }

                // Only a device that is neither a known search row nor a registered row becomes a
                // new search row.
                if (!isFind && !isRegistered) {
                    displayDevices.get(i).isOnline = true;
                    usableDevices.add(displayDevices.get(i));
                    usableAdapter.notifyDataSetChanged();
                    ViewGroup.LayoutParams lp = usableDeviceList.getLayoutParams();
                    lp.height = registeredCellHeight * usableDevices.size();
                    usableDeviceList.setLayoutParams(lp);
                    usableDeviceList.invalidateViews();
                }
            }

            // Walks backwards so that remove(i) does not skip the row after it.
            for (int i = usableDevices.size() - 1; i >= 0; i--) {
                boolean usable = false;
                for (int j = 0; j < displayDevices.size(); j++) {
                    if (usableDevices.get(i).device.dlnaDevice.getMacAddress().equals(displayDevices.get(j).device.dlnaDevice.getMacAddress())) {
                        usable = true;
                        break;
                    }
                }
                if (!usable) {
                    // Rows flagged as registered stay listed but go offline; others leave the
                    // list.
                    if (usableDevices.get(i).isRegistered) {
                        usableDevices.get(i).isOnline = false;
                    } else {
                        usableDevices.remove(i);
                    }
                    ViewGroup.LayoutParams lp = usableDeviceList.getLayoutParams();
                    lp.height = usableCellHeight * usableDevices.size();
                    usableDeviceList.setLayoutParams(lp);
                    usableAdapter.notifyDataSetChanged();
                    usableDeviceList.invalidateViews();
                }
            }

            // Registered rows whose MAC address is missing or absent from this result are marked
            // offline.
            for (int i = registeredDevices.size() - 1; i >= 0; i--) {
                boolean usable = false;
                for (int j = 0; j < displayDevices.size(); j++) {
                    if (registeredDevices.get(i).device.dlnaDevice.getMacAddress() != null && registeredDevices.get(i).device.dlnaDevice.getMacAddress().equals(displayDevices.get(j).device.dlnaDevice.getMacAddress())) {
                        usable = true;
                        break;
                    }
                }
                if (!usable) {
                    registeredDevices.get(i).isOnline = false;
                    registeredAdapter.notifyDataSetChanged();
                    registeredDeviceList.invalidateViews();
                }
            }
            // With no search rows, the not-found layout replaces the guide, and the tutorial link
            // appears only when no rows are registered either.
            if (usableDevices.size() == 0) {
                usableNotFoundLayout.setVisibility(View.VISIBLE);
                devRegistGuideView.setVisibility(View.GONE);
                if (registeredDevices.size() == 0) {
                    tutorialStartText.setVisibility(View.VISIBLE);
                } else {
                    tutorialStartText.setVisibility(View.GONE);
                }
            } else {
                usableNotFoundLayout.setVisibility(View.GONE);
            }
        }
        ViewGroup.LayoutParams lp = usableDeviceList.getLayoutParams();
        lp.height = usableCellHeight * usableDevices.size();
        usableAdapter.notifyDataSetChanged();
        usableDeviceList.invalidateViews();

        // While the device guide is enabled, its outline is drawn again after each result.
        if (showDeviceGuide) {
            drawDeviceGuide();
            supportGuideDescription.setVisibility(View.GONE);
        }
    }

    // A tap passes only more than 500 ms after the last accepted one.
    private boolean isClickAllowed(long lastClickTime) {
        // The caller passes the field lastClickTime and updates it only when a tap passes, e.g.
        // with the last accepted tap at 10,000 ms, a tap at 10,400 is dropped and one at 10,501
        // passes.
        return System.currentTimeMillis() > (lastClickTime + 500);
    }

    /**
     * Read once by the next onStart.
     */
    public void setResumePairing(boolean resume) {
        resumeFlag = resume;
    }

    /**
     * Records a pairing outcome for selectedUsableItem. With pairingInProgress set (a re-pair from
     * WarningDialog), it clears the flag and always shows PairingResultDialog. Otherwise success
     * hands the device to onDeviceSelected and failure shows the network error. Success in either
     * branch stores the new expire date, register date and type "0", selects the device and
     * renderer when none is set, and moves the row from the search list to the registered list.
     */
    public void onPairingResult(boolean success, String udn, String wakeUpRequestUrl, String expireDate) {
        if (pairingInProgress) {
            boolean exceed = false;
            pairingInProgress = false;
            progressDialog.dismiss();
            if (success) {
                // Computed before the new expire date is written, so it reflects the old state,
                // e.g. an old date of "0" gives EXCEED and the success_repairing text.
                exceed = STATE_EXCEED.equals(getPairingState(selectedUsableItem));
                selectedUsableItem.device.setExpireDate(expireDate);
                selectedUsableItem.device.setRegisterDate(AppUtils.getCurrentDateTime());
                selectedUsableItem.device.setRemoteType("0");
                DeviceHistory.recordDevice(selectedUsableItem.device);
                if (DeviceHistory.getSelectedDevice() == null) {
                    DeviceHistory.selectDevice(selectedUsableItem.device);
                }
                ForDigaApplication.getInstance().setDeviceIpAddress(selectedUsableItem.ipAddress);
                // DeviceItem does not override equals, so contains compares identity. A re-paired
                // registered row is this same object and is not added twice; a new row copies only
                // the device, so it shows offline with no IP address until the next search.
                if (!registeredDevices.contains(selectedUsableItem)) {
                    DeviceItem item = new DeviceItem();
                    item.device = selectedUsableItem.device;
                    registeredDevices.add(item);
                    registeredAdapter.notifyDataSetChanged();
                    ViewGroup.LayoutParams lp = registeredDeviceList.getLayoutParams();
                    lp.height = usableCellHeight * registeredDevices.size();
                    registeredDeviceList.setLayoutParams(lp);
                    registeredDeviceList.invalidateViews();
                    noRegisteredDeviceText.setVisibility(View.GONE);
                    usableDevices.remove(selectedUsableItem);
                    registeredAdapter.notifyDataSetChanged();

                    ViewGroup.LayoutParams lp1 = usableDeviceList.getLayoutParams();
                    lp1.height = usableCellHeight * usableDevices.size();
                    usableDeviceList.setLayoutParams(lp1);
                    usableDeviceList.invalidateViews();
                }

                if (DeviceHistory.getRendererDevice() == null && selectedUsableItem.device.dlnaDevice.hasService("MC_DMRS")) {
                    DeviceHistory.selectRenderer(selectedUsableItem.device);
                }
            }
            Bundle args = new Bundle();
            args.putBoolean("success", success);
            args.putBoolean("exceed", exceed);
            // The same dialog instance is reused; success and exceed go in as arguments that
            // onCreateDialog reads.
            resultDialog.setArguments(args);
            resultDialog.setParent(self);
            resultDialog.show(getFragmentManager(), null);
        } else {
            if (success) {
                selectedUsableItem.device.setExpireDate(expireDate);
                selectedUsableItem.device.setRegisterDate(AppUtils.getCurrentDateTime());
                selectedUsableItem.device.setRemoteType("0");
                DeviceHistory.recordDevice(selectedUsableItem.device);
                if (DeviceHistory.getSelectedDevice() == null) {
                    DeviceHistory.selectDevice(selectedUsableItem.device);
                }
                ((ForDigaApplication) getActivity().getApplication()).setDeviceIpAddress(selectedUsableItem.ipAddress);
                if (!registeredDevices.contains(selectedUsableItem)) {
                    DeviceItem item = new DeviceItem();
                    item.device = selectedUsableItem.device;
                    registeredDevices.add(item);
                    registeredAdapter.notifyDataSetChanged();
                    ViewGroup.LayoutParams lp = registeredDeviceList.getLayoutParams();
                    lp.height = usableCellHeight * registeredDevices.size();
                    registeredDeviceList.setLayoutParams(lp);
                    registeredDeviceList.invalidateViews();
                    noRegisteredDeviceText.setVisibility(View.GONE);
                    usableDevices.remove(selectedUsableItem);
                    usableAdapter.notifyDataSetChanged();

                    ViewGroup.LayoutParams lp1 = usableDeviceList.getLayoutParams();
                    lp1.height = usableCellHeight * usableDevices.size();
                    usableDeviceList.setLayoutParams(lp1);
                    usableDeviceList.invalidateViews();
                }

                if (DeviceHistory.getRendererDevice() == null && selectedUsableItem.device.dlnaDevice.hasService("MC_DMRS")) {
                    DeviceHistory.selectRenderer(selectedUsableItem.device);
                }
                // Only the path started from the search list hands the new device to the host
                // here.
                callback.onDeviceSelected(selectedUsableItem.device);
            } else {
                progressDialog.dismiss();
                Message message = Message.obtain();
                message.obj = getResources().getString(R.string.error_message_device_network_err);
                handler.sendMessage(message);
            }
        }
        updateNavigationVisibility();
        checkRemoteApprovals();
    }

    /**
     * Adds a remote row with type "1", approval state "0" and the given passcode;
     * onNoticeListResult later binds it to a remote id by matching the passcode. The nickname uses
     * the device count before it is incremented, e.g. a count of 3 names it with "3" and leaves
     * the count at 4.
     */
    public void addRemoteDevice(String passcode) {
        DeviceItem item = new DeviceItem();
        item.device = new DeviceSettings();
        item.device.setRemoteType("1");
        item.device.setApprovalState("0");
        item.device.setPasscode(passcode);
        item.device.setNickname(String.format(getString(R.string.diga_num), String.valueOf(DeviceHistory.getDeviceCount())));
        DeviceHistory.recordDevice(item.device);
        DeviceHistory.incrementDeviceCount();

        registeredDevices.add(item);
        registeredAdapter.notifyDataSetChanged();
        ViewGroup.LayoutParams lp = registeredDeviceList.getLayoutParams();
        lp.height = usableCellHeight * registeredDevices.size();
        registeredDeviceList.setLayoutParams(lp);
        registeredDeviceList.invalidateViews();
        noRegisteredDeviceText.setVisibility(View.GONE);
    }

    /**
     * Maps an expire date string to a state. null, "1" and "2" give OVERDUE and "0" gives EXCEED;
     * any other value is parsed as yyyyMMdd against today, and a date that fails to parse gives
     * OVERDUE. From today up to 30 days ahead gives WARNING, earlier gives OVERDUE and later gives
     * USABLE; e.g. 10 days ahead is WARNING, 31 days ahead is USABLE, and today itself (difference
     * 0) is WARNING.
     */
    public String getStateFromDate(String registerTime) {
        if (registerTime == null) {
            return STATE_OVERDUE;
        } else if (registerTime.equals("0")) {
            return STATE_EXCEED;
        } else if (registerTime.equals("1")) {
            return STATE_OVERDUE;
        } else if (registerTime.equals("2")) {
            return STATE_OVERDUE;
        }
        String currentDateStr = AppUtils.getCurrentDate();
        Date d1 = AppUtils.parseDate(registerTime, "yyyyMMdd");
        Date d2 = AppUtils.parseDate(currentDateStr, "yyyyMMdd");
        if (d1 == null || d2 == null) {
            return STATE_OVERDUE;
        }

        double diff1 = d1.getTime() - d2.getTime();
        // The cast makes the product a double; in int arithmetic 1000 * 60 * 60 * 24 * 30 =
        // 2,592,000,000 would overflow past 2,147,483,647.
        double dayThirty = (double) 1000 * 60 * 60 * 24 * 30;
        if (diff1 <= dayThirty && diff1 >= 0) {
            return STATE_WARNING;
        } else if (diff1 < 0) {
            return STATE_OVERDUE;
        } else {
            return STATE_USABLE;
        }
    }

    /**
     * Fails fast with UnsupportedOperationException when the host does not implement
     * PairingCallback, and keeps the activity for dialogs built later.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PairingCallback) {
            callback = (PairingCallback) activity;
            this.activity = activity;
            downloadManager = DownloadTaskManager.getInstance();
        } else {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                notifyBack();
                break;
            case R.id.next_text:
                notifySkip();
                break;
            case R.id.use_regist_number:
                notifyRetry();
                break;
            // Opens the tutorial URL in a view intent and reports the launch to analytics with the
            // tutorial title.
            case R.id.dev_regist_tutorial_start:
                String url = UrlConstants.getTutorialUrl();
                startActivity(AppUtils.createViewIntent(url));

                String title = getString(R.string.tutorial);
                AnalyticsTracker.getInstance().trackWebLaunch(title, url);
                break;
            // Tapping a guide hides it and saves false, so onCreateView will not turn it on again.
            case R.id.dev_regist_guide_view:
                devRegistGuideView.setVisibility(View.GONE);
                showDeviceGuide = false;
                AppPreferences.setShowDeviceGuide(showDeviceGuide);
                break;
            case R.id.detail_guide:
                detailGuideView.setVisibility(View.GONE);
                showDetailGuide = false;
                AppPreferences.setShowDetailGuide(showDetailGuide);
                break;
        }
    }

    /**
     * Slides the view in from the right when it opens and out to the right when it closes, in 200
     * ms each. The distance is screenWidth, which is read from the container in onCreateView.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", screenWidth, 0.0f);
            animator.setDuration(200L);
            return animator;
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", 0.0f, screenWidth);
            animator.setDuration(200L);
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Reads the mode and guide preferences, creates each dialog and both progress dialogs once for
     * reuse, binds the lists to their adapters and wires the click listeners. The container must
     * not be null, since its width sets the slide distance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_device_regist, container, false);

        screenWidth = container.getWidth();
        deviceMode = callback.getPairingMode();
        downloadManager = DownloadTaskManager.getInstance();
        downloadQueue = DownloadManager.getInstance();

        boolean firstOpen = AppPreferences.isShowDetailGuide();
        // The detail guide is shown only outside mode 2 and while the preference still asks for
        // it.
        if (deviceMode != 2 && firstOpen) {
            showDetailGuide = true;
        } else {
            showDetailGuide = false;
        }
        showDeviceGuide = AppPreferences.isShowDeviceGuide();

        warningDialog = new WarningDialog();
        deleteConfirmDialog = new DeleteConfirmDialog();
        resultDialog = new PairingResultDialog();
        deleteDialog = new DeleteDeviceDialog();
        changeNameDialog = new ChangeNameDialog();

        progressDialog = new LoadingDialog(getActivity());
        searchProgressDialog = new LoadingDialog(getActivity());

        registeredDeviceList = (ListView) view.findViewById(R.id.registed_device_list);
        // Read from the layout before any code resizes the list; later resizes overwrite these
        // params.
        registeredCellHeight = registeredDeviceList.getLayoutParams().height;
        registeredAdapter = new RegisteredDeviceAdapter(getActivity(), registeredDevices);
        registeredDeviceList.setAdapter(registeredAdapter);
        registeredDeviceList.setOnItemClickListener(this);
        usableDeviceList = (ListView) view.findViewById(R.id.usable_device_list);
        usableCellHeight = usableDeviceList.getLayoutParams().height;
        usableAdapter = new UsableDeviceAdapter(getActivity(), usableDevices);
        usableDeviceList.setAdapter(usableAdapter);
        usableDeviceList.setOnItemClickListener(this);

        backImage = (ImageView) view.findViewById(R.id.back_img);
        backImage.setOnClickListener(this);

        nextText = (TextView) view.findViewById(R.id.next_text);
        nextText.setOnClickListener(this);

        useRegistNumberText = (TextView) view.findViewById(R.id.use_regist_number);
        useRegistNumberText.setOnClickListener(this);

        tutorialStartText = (TextView) view.findViewById(R.id.dev_regist_tutorial_start);
        tutorialStartText.setOnClickListener(this);

        usableNotFoundLayout = (LinearLayout) view.findViewById(R.id.usable_device_notfound);

        devRegistGuideView = (RelativeLayout) view.findViewById(R.id.dev_regist_guide_view);
        devRegistGuideView.setOnClickListener(this);

        detailGuideView = (RelativeLayout) view.findViewById(R.id.detail_guide);
        detailGuideView.setOnClickListener(this);
        guideDetailCircle = (ImageView) view.findViewById(R.id.guide_detail_circle);
        guideDetailStroke = (ImageView) view.findViewById(R.id.guide_detail_stroke);
        guideDetailText = (TextView) view.findViewById(R.id.guide_detail_text);

        noRegisteredDeviceText = (TextView) view.findViewById(R.id.no_registed_device);
        bottomBar = (LinearLayout) view.findViewById(R.id.bottom_bar);
        registeredDeviceText = (TextView) view.findViewById(R.id.registed_device_text);
        guideChooseDeviceText = (TextView) view.findViewById(R.id.guide_choose_device_text);
        guideRectangle = (ImageView) view.findViewById(R.id.guide_rectangle);
        guideSupportPage = (ImageView) view.findViewById(R.id.guide_support_page);
        supportGuideDescription = (TextView) view.findViewById(R.id.support_guide_description);

        // Only the initial state; updateNavigationVisibility may hide the back image again later.
        if (deviceMode == 1) {
            backImage.setVisibility(View.VISIBLE);
        }

        setScreenName(getClass().getSimpleName());

        ViewTreeObserver vto = view.getViewTreeObserver();
        // The listener stays registered and repositions the detail guide on every layout pass
        // while the flag is set; layoutDetailGuide gives the same position each time.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (showDetailGuide) {
                    layoutDetailGuide();
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onScreenDetached();
    }

    /**
     * A tap on a registered row sets the selection fields that the dialogs read, then opens
     * DeleteDeviceDialog for remote rows in approval states "4", "2" or "3", or WarningDialog
     * otherwise. A tap on a search row opens ChangeNameDialog when a remote row is already paired
     * to that UDN, closes the screen when login is required or there is no session, and starts
     * pairing in all other cases.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean canDelete = false;
        String message = null;

        switch (parent.getId()) {
            case R.id.registed_device_list:
                selectedRegisteredItem = (DeviceItem) parent.getItemAtPosition(position);
                selectedPosition = position;
                if (selectedRegisteredItem.device.getRemoteType().equals("1")) {
                    if (selectedRegisteredItem.device.getApprovalState().equals("4")) {
                        canDelete = true;
                        message = getString(R.string.dialog_approval_delete);
                    } else if (selectedRegisteredItem.device.getApprovalState().equals("2")) {
                        canDelete = true;
                        message = getString(R.string.dialog_approval_reject);
                    } else if (selectedRegisteredItem.device.getApprovalState().equals("3")) {
                        canDelete = true;
                        message = getString(R.string.dialog_approval_timeout);
                    }
                }
                if (canDelete) {
                    deleteDialog.setMessage(message);
                    deleteDialog.setParent(self);
                    deleteDialog.show(getFragmentManager(), null);
                } else {
                    warningDialog.setParent(self);
                    warningDialog.show(getFragmentManager(), null);
                }
                break;
            case R.id.usable_device_list:
                selectedUsableItem = (DeviceItem) parent.getItemAtPosition(position);
                Boolean isRegistered = false;
                String changeTargetName = null;

                for (int i = 0; i < registeredDevices.size(); i++) {
                    // Only remote rows are checked, by comparing their paired UDN with the tapped
                    // device's UDN.
                    if (registeredDevices.get(i).device.isRemoteDevice() && selectedUsableItem.device.dlnaDevice.getUdn().equals(registeredDevices.get(i).device.getPairedUdn())) {
                        isRegistered = true;
                        changeTargetName = registeredDevices.get(i).device.getDisplayName();
                        break;
                    }
                }

                if (isRegistered) {
                    changeNameDialog.setName(changeTargetName);
                    changeNameDialog.setParent(self);
                    changeNameDialog.show(getFragmentManager(), null);
                } else {
                    if (AppPreferences.isLoginRequired() || ForDigaApplication.getInstance().getLoginSession() == null) {
                        notifyClose();
                    } else {
                        startPairing(selectedUsableItem);
                    }
                }
                break;
        }
    }

    /**
     * Shows the pairing outcome for the parent's selectedUsableItem: the friendly name, then the
     * new expiry date or the failure text. setParent must be called before show, since the dialog
     * reads the parent through the weak reference.
     */
    public static class PairingResultDialog extends android.support.v4.app.DialogFragment {
        private WeakReference<PairingDeviceRegistFragment> parentRef = null;

        public void setParent(PairingDeviceRegistFragment parent) {
            this.parentRef = new WeakReference<PairingDeviceRegistFragment>(parent);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final boolean success = getArguments().getBoolean("success", false);
            final boolean exceed = getArguments().getBoolean("exceed", false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            title.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            title.setPadding(padding, padding, padding, padding);

            String message = this.parentRef.get().selectedUsableItem.device.dlnaDevice.getFriendlyName() + "\n";

            if (success) {
                message = message + "\n";
                // exceed picks the re-pairing wording over the extension wording; both format the
                // expiry date just stored.
                if (exceed) {
                    message = message + String.format(getResources().getString(R.string.success_repairing),
                            AppUtils.formatDate(this.parentRef.get().selectedUsableItem.device.getExpireDate()));
                } else {
                    message = message + String.format(getResources().getString(R.string.success_expire_pairing),
                            AppUtils.formatDate(this.parentRef.get().selectedUsableItem.device.getExpireDate()));
                }
            } else {
                message = message + "\n" + getString(R.string.fail_repairing);
            }
            title.setText(message);
            builder.setCustomTitle(title);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    // Only a success asks the host to refresh the pairing list.
                    if (success) {
                        parentRef.get().callback.refreshPairingList();
                    }
                    parentRef.get().resultDialog.dismiss();
                }
            });
            return builder.create();
        }
    }

    /**
     * Confirms deleting the selected registered row, with wording chosen by remote type and
     * approval state. Delete shows the progress dialog and sends the request; while a download
     * runs it first asks the user to cancel that download. A local row queues its UDN, drops its
     * stored settings and sends an UNREGISTER; a remote row queues its remote id and sends a
     * remove request. onDeleteResult then finishes the delete.
     */
    public static class DeleteConfirmDialog extends DialogFragmentBase {
        private WeakReference<PairingDeviceRegistFragment> parentRef = null;

        public void setParent(PairingDeviceRegistFragment parent) {
            this.parentRef = new WeakReference<PairingDeviceRegistFragment>(parent);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String isRemoteDevice = this.parentRef.get().selectedRegisteredItem.device.getRemoteType();
            TextView title = new TextView(getActivity());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            title.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            title.setPadding(padding, padding, padding, padding);

            TextView description = new TextView(getActivity());
            description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            description.setGravity(Gravity.LEFT);
            description.setPadding(padding, 0, padding, padding);

            int id = 0;
            if (isRemoteDevice.equals("0")) {
                title.setText(this.parentRef.get().selectedRegisteredItem.device.dlnaDevice.getFriendlyName());
                id = R.string.delete_registeddevice;
            } else {
                title.setText(this.parentRef.get().selectedRegisteredItem.device.getDisplayName());
                if (this.parentRef.get().selectedRegisteredItem.device.isApprovalWaiting()) {
                    id = R.string.dialog_approval_wait;
                } else {
                    id = R.string.dialog_approval_finished;
                }
            }

            description.setText(getString(id));
            LinearLayout contents = new LinearLayout(getActivity());
            contents.setOrientation(LinearLayout.VERTICAL);
            contents.addView(title);
            contents.addView(description);
            builder.setCustomTitle(contents);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same pattern as in startPairing: with a running download the request waits
                    // for the user's consent and is handed to cancelAllAndRun.
                    if (parentRef.get().downloadManager.isDownloadInProgress()) {
                        parentRef.get().progressDialog.dismiss();
                        parentRef.get().cancelDownloadDialog = new OkCancelDialog(parentRef.get().activity, getString(R.string.alert_cancel_download_for_delete_pairing), new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                parentRef.get().cancelDownloadDialog = null;
                                parentRef.get().progressDialog.show();
                                parentRef.get().downloadManager.cancelAllAndRun(false, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (parentRef.get().selectedRegisteredItem.device.isLocalDevice()) {
                                            parentRef.get().pendingUnregisterIds.add(parentRef.get().selectedRegisteredItem.device.dlnaDevice.getUdn());
                                            // The stored settings are removed when the request is
                                            // sent, before any result arrives.
                                            AppPreferences.removeDeviceSettings(parentRef.get().selectedRegisteredItem.device.dlnaDevice.getUdn());
                                            parentRef.get().callback.sendUnregister(parentRef.get().pendingUnregisterIds, "UNREGISTER");
                                        } else {
                                            parentRef.get().pendingUnregisterIds.add(parentRef.get().selectedRegisteredItem.device.getRemoteId());
                                            parentRef.get().callback.sendRemoveRequest(parentRef.get().selectedRegisteredItem.device.getRemoteId());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {
                                parentRef.get().cancelDownloadDialog = null;
                            }
                        });
                        parentRef.get().cancelDownloadDialog.show();
                    } else {
                        parentRef.get().progressDialog.show();
                        if (parentRef.get().selectedRegisteredItem.device.isLocalDevice()) {
                            parentRef.get().pendingUnregisterIds.add(parentRef.get().selectedRegisteredItem.device.dlnaDevice.getUdn());
                            AppPreferences.removeDeviceSettings(parentRef.get().selectedRegisteredItem.device.dlnaDevice.getUdn());
                            parentRef.get().callback.sendUnregister(parentRef.get().pendingUnregisterIds, "UNREGISTER");
                        } else {
                            parentRef.get().pendingUnregisterIds.add(parentRef.get().selectedRegisteredItem.device.getRemoteId());
                            parentRef.get().callback.sendRemoveRequest(parentRef.get().selectedRegisteredItem.device.getRemoteId());
                        }
                    }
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

    /**
     * For remote rows whose approval state is "2", "3" or "4": OK removes the row from history and
     * the list only, without any request, then picks a new default, resizes and refreshes the
     * navigation. setMessage and setParent must be called before show.
     */
    public static class DeleteDeviceDialog extends android.support.v4.app.DialogFragment {
        private WeakReference<PairingDeviceRegistFragment> parentRef = null;
        public String message;

        public void setParent(PairingDeviceRegistFragment parent) {
            this.parentRef = new WeakReference<PairingDeviceRegistFragment>(parent);
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    parentRef.get().deleteDialog.dismiss();

                    // Removes the row at selectedPosition, so that index must still match
                    // selectedRegisteredItem.
                    DeviceHistory.removeDevice(parentRef.get().selectedRegisteredItem.device);
                    parentRef.get().registeredDevices.remove(parentRef.get().selectedPosition);
                    parentRef.get().selectDefaultDevice();
                    ViewGroup.LayoutParams lp = parentRef.get().registeredDeviceList.getLayoutParams();
                    lp.height = parentRef.get().usableCellHeight * parentRef.get().registeredDevices.size();
                    parentRef.get().registeredDeviceList.setLayoutParams(lp);
                    parentRef.get().registeredAdapter.notifyDataSetChanged();
                    parentRef.get().registeredDeviceList.invalidateViews();
                    parentRef.get().updateNavigationVisibility();
                }
            });
            return builder.create();
        }
    }

    /**
     * Bottom dialog for a registered row, with a title from its state, actions to extend or
     * re-pair, delete, and cancel. For local rows exactly one of extend and re-pair is visible
     * (re-pair only in EXCEED); remote rows get neither. Both pairing actions set
     * pairingInProgress and point selectedUsableItem at the registered row, so onPairingResult
     * takes the re-pair branch.
     */
    public static class WarningDialog extends android.support.v4.app.DialogFragment {
        WeakReference<PairingDeviceRegistFragment> parentRef = null;

        public void setParent(PairingDeviceRegistFragment parent) {
            this.parentRef = new WeakReference<PairingDeviceRegistFragment>(parent);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String isRemoteDevice = this.parentRef.get().selectedRegisteredItem.device.getRemoteType();
            TextView title = new TextView(getActivity());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            title.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            title.setPadding(padding, padding, padding, padding);

            String message = "";
            if (isRemoteDevice.equals("0")) {
                message = this.parentRef.get().selectedRegisteredItem.device.dlnaDevice.getFriendlyName() + "\n";

                String status = this.parentRef.get().getPairingState(this.parentRef.get().selectedRegisteredItem);
                // The literals match the values of STATE_OVERDUE and STATE_EXCEED; any other state
                // shows the expiry date.
                if ("OVERDUE".equals(status)) {
                    message = message + getString(R.string.pairing_limit_device) + "\n" + getString(R.string.expired_pairing_limit);
                } else if ("EXCEED".equals(status)) {
                    message = message + getString(R.string.pairing_expired) + "\n" + getString(R.string.repairing_description);
                } else {
                    message = message + String.format(getResources().getString(R.string.pairing_limit),
                            AppUtils.formatDate(this.parentRef.get().selectedRegisteredItem.device.getExpireDate()));
                }
            } else {
                message = this.parentRef.get().selectedRegisteredItem.device.getDisplayName() + "\n";
                // Only approval state "0" adds the notice text under a remote row's name.
                if (this.parentRef.get().selectedRegisteredItem.device.getApprovalState().equals("0")) {
                    message = message + getString(R.string.notice_to_family);
                }
            }
            title.setText(message);
            builder.setCustomTitle(title);

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_warning_pairing, null);
            builder.setView(view);
            final TextView expireText = (TextView) view.findViewById(R.id.pairing_expire);
            expireText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentRef.get().progressDialog.show();
                    parentRef.get().pairingInProgress = true;
                    // The registered row's IP address is null unless onSearchResult has seen the
                    // device in this session.
                    parentRef.get().selectedUsableItem = parentRef.get().selectedRegisteredItem;
                    final String ipAddress = parentRef.get().selectedUsableItem.ipAddress;
                    final String pairingPort = parentRef.get().selectedUsableItem.device.dlnaDevice.getPairingPort();
                    final String pairingDtcpPort = parentRef.get().selectedUsableItem.device.dlnaDevice.getPairingDtcpPort();

                    if (parentRef.get().downloadManager.isDownloadInProgress()) {
                        parentRef.get().progressDialog.dismiss();
                        parentRef.get().cancelDownloadDialog = new OkCancelDialog(parentRef.get().activity, getString(R.string.alert_cancel_download_for_update_pairing), new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                parentRef.get().cancelDownloadDialog = null;
                                parentRef.get().progressDialog.show();
                                parentRef.get().downloadManager.cancelAllAndRun(false, new Runnable() {
                                    @Override
                                    public void run() {
                                        parentRef.get().callback.sendPairingRequest(false, ipAddress, pairingPort, pairingDtcpPort, null);
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {
                                parentRef.get().cancelDownloadDialog = null;
                                // Declining the download cancel also clears pairingInProgress,
                                // since no pairing result will follow.
                                parentRef.get().pairingInProgress = false;
                            }
                        });
                        parentRef.get().cancelDownloadDialog.show();
                    } else {
                        parentRef.get().callback.sendPairingRequest(false, ipAddress, pairingPort, pairingDtcpPort, null);
                    }
                    // The warning dialog closes right away, even while the cancel-download
                    // question is still open.
                    parentRef.get().warningDialog.dismiss();
                }
            });
            final TextView repairingText = (TextView) view.findViewById(R.id.repairing);
            repairingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentRef.get().progressDialog.show();
                    parentRef.get().pairingInProgress = true;
                    parentRef.get().selectedUsableItem = parentRef.get().selectedRegisteredItem;
                    final String ipAddress = parentRef.get().selectedUsableItem.ipAddress;
                    final String pairingPort = parentRef.get().selectedUsableItem.device.dlnaDevice.getPairingPort();
                    final String pairingDtcpPort = parentRef.get().selectedUsableItem.device.dlnaDevice.getPairingDtcpPort();
                    if (parentRef.get().downloadManager.isDownloadInProgress()) {
                        parentRef.get().progressDialog.dismiss();
                        parentRef.get().cancelDownloadDialog = new OkCancelDialog(parentRef.get().activity, getString(R.string.alert_cancel_download_for_update_pairing), new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onPositive() {
                                parentRef.get().cancelDownloadDialog = null;
                                parentRef.get().progressDialog.show();
                                parentRef.get().downloadManager.cancelAllAndRun(false, new Runnable() {
                                    @Override
                                    public void run() {
                                        parentRef.get().callback.sendPairingRequest(false, ipAddress, pairingPort, pairingDtcpPort, null);
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {
                                parentRef.get().cancelDownloadDialog = null;
                                parentRef.get().pairingInProgress = false;
                            }
                        });
                        parentRef.get().cancelDownloadDialog.show();
                    } else {
                        parentRef.get().callback.sendPairingRequest(false, ipAddress, pairingPort, pairingDtcpPort, null);
                    }
                    parentRef.get().warningDialog.dismiss();
                }
            });
            // Remote rows ("1") cannot be extended or re-paired from here.
            if (isRemoteDevice.equals("1")) {
                expireText.setVisibility(View.GONE);
                repairingText.setVisibility(View.GONE);
            } else {
                String status = this.parentRef.get().getPairingState(this.parentRef.get().selectedRegisteredItem);
                if (status.equals("EXCEED")) {
                    repairingText.setVisibility(View.VISIBLE);
                    expireText.setVisibility(View.GONE);
                } else {
                    repairingText.setVisibility(View.GONE);
                    expireText.setVisibility(View.VISIBLE);
                }
            }

            TextView deleteText = (TextView) view.findViewById(R.id.registed_device_delete);
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirm dialog is shown before this one is dismissed; it reads the same
                    // selection fields.
                    parentRef.get().deleteConfirmDialog.setParent(parentRef.get());
                    parentRef.get().deleteConfirmDialog.show(getFragmentManager(), null);
                    parentRef.get().warningDialog.dismiss();
                }
            });
            TextView cancelText = (TextView) view.findViewById(R.id.warning_cancel);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentRef.get().warningDialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            // Gravity is set on the window before the dialog is returned, so it opens at the
            // bottom of the screen.
            dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            return dialog;
        }
    }

    /**
     * Shown when the tapped search device is already paired to a remote row; it shows that row's
     * name. Change closes the screen when login is required and otherwise starts pairing with
     * selectedUsableItem; cancel only dismisses.
     */
    public static class ChangeNameDialog extends DialogFragmentBase {
        WeakReference<PairingDeviceRegistFragment> parentRef = null;
        String name = "";

        public void setParent(PairingDeviceRegistFragment parent) {
            this.parentRef = new WeakReference<PairingDeviceRegistFragment>(parent);
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            title.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            title.setPadding(padding, padding, padding, padding);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_promote, null);
            ((TextView) view.findViewById(R.id.disp_name)).setText(name);
            TextView changeText = (TextView) view.findViewById(R.id.positive);
            changeText.setText(getString(R.string.change));
            changeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentRef.get().changeNameDialog.dismiss();
                    if (AppPreferences.isLoginRequired()) {
                        parentRef.get().notifyClose();
                    } else {
                        parentRef.get().startPairing(parentRef.get().selectedUsableItem);
                    }
                }
            });
            TextView cancelText = (TextView) view.findViewById(R.id.negative);
            cancelText.setText(getString(R.string.cancel));
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentRef.get().changeNameDialog.dismiss();
                }
            });
            builder.setView(view);
            return builder.create();
        }
    }

    /**
     * Builds search rows, reusing a recycled view when one is given. The icon depends on whether
     * the device is a TV and whether it is online, and drawing a row marks it rendered. isEnabled
     * returns that mark, so a row accepts taps only after its view has been built once.
     */
    private class UsableDeviceAdapter extends ArrayAdapter<DeviceItem> {
        private LayoutInflater inflater;

        public UsableDeviceAdapter(Context context, ArrayList<DeviceItem> itemList) {
            super(context, R.layout.deviceregist_usable_list_cell, itemList);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int defaultInt = 0;

            if (view == null) {
                view = inflater.inflate(R.layout.deviceregist_usable_list_cell, null);
            }

            DeviceItem item = getItem(position);

            ImageView deviceImage = ((ImageView) view.findViewById(R.id.image_usabledevice_icon));
            if (item.device.dlnaDevice.isTv()) {
                defaultInt = R.drawable.ic_tv;
                if (item.isOnline) {
                    defaultInt = R.drawable.ic_home_tv;
                }
            } else {
                defaultInt = R.drawable.ic_diga;
                if (item.isOnline) {
                    defaultInt = R.drawable.ic_home_diga;
                }
            }
            deviceImage.setImageResource(defaultInt);

            TextView deviceName = ((TextView) view.findViewById(R.id.usabledevice_friendly_name));
            deviceName.setText(item.device.dlnaDevice.getFriendlyName());
            item.isRendered = true;
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            if (getItem(position).isSelected()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Builds registered rows. Local rows get a name color and labels from their expiry state;
     * remote rows get a display name, a passcode while pending, and a status text from their
     * approval state. Each row's detail area carries a debounced tap listener and a press-dimming
     * touch listener. As with the search list, isEnabled follows the row's rendered mark.
     */
    private class RegisteredDeviceAdapter extends ArrayAdapter<DeviceItem> {
        private LayoutInflater inflater;

        public RegisteredDeviceAdapter(Context context, ArrayList<DeviceItem> itemList) {
            super(context, R.layout.deviceregist_list_cell, itemList);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.deviceregist_list_cell, null);
            }

            DeviceItem item = getItem(position);
            String isRemoteDevice = item.device.getRemoteType();
            String isApproved = null;
            // isApproved stays null for local rows; it is read only inside the later block that
            // also requires type "1".
            if (isRemoteDevice.equals("1")) {
                isApproved = item.device.getApprovalState();
            }
            ImageView deviceImage = ((ImageView) view.findViewById(R.id.image_registeddevice_icon));
            int iconResource = 0;
            if (isRemoteDevice.equals("1")) {
                iconResource = R.drawable.icn_setting_remotepairing;
            } else {
                iconResource = R.drawable.ic_diga;
                if (item.isOnline) {
                    iconResource = R.drawable.ic_home_diga;
                }
            }
            deviceImage.setImageResource(iconResource);

            TextView registerdName = ((TextView) view.findViewById(R.id.registeddevice_friendly_name));
            TextView expirePairingState = ((TextView) view.findViewById(R.id.expired_pairing));
            TextView rendererState = ((TextView) view.findViewById(R.id.renderable_device));
            TextView renderingState = ((TextView) view.findViewById(R.id.rendering_device));
            TextView remoteState = ((TextView) view.findViewById(R.id.state_pairing));
            TextView passcodeState = ((TextView) view.findViewById(R.id.passcode));
            ImageView warningImage = ((ImageView) view.findViewById(R.id.warning_expire));
            LinearLayout deviceDetail = ((LinearLayout) view.findViewById(R.id.device_detail));

            if (isRemoteDevice.equals("0")) {
                registerdName.setText(item.device.dlnaDevice.getFriendlyName());
                String status = PairingDeviceRegistFragment.this.getPairingState(item);
                String text;
                int color = 0;

                // USABLE and WARNING show the name in black, with WARNING adding the warning icon;
                // EXCEED and OVERDUE use the read-only color with an expired or limit label.
                if (STATE_USABLE.equals(status)) {
                    color = ContextCompat.getColor(getActivity(), R.color.black);
                    expirePairingState.setVisibility(View.GONE);
                    warningImage.setVisibility(View.GONE);
                    rendererState.setVisibility(View.GONE);
                    renderingState.setVisibility(View.GONE);
                } else if (STATE_WARNING.equals(status)) {
                    color = ContextCompat.getColor(getActivity(), R.color.black);
                    expirePairingState.setVisibility(View.GONE);
                    warningImage.setVisibility(View.VISIBLE);
                    rendererState.setVisibility(View.GONE);
                    renderingState.setVisibility(View.GONE);
                } else if (STATE_EXCEED.equals(status)) {
                    color = ContextCompat.getColor(getActivity(), R.color.setting_text_rdonly);
                    text = getString(R.string.pairing_expired);
                    expirePairingState.setVisibility(View.VISIBLE);
                    expirePairingState.setText(text);
                    warningImage.setVisibility(View.GONE);
                    rendererState.setVisibility(View.GONE);
                    renderingState.setVisibility(View.GONE);
                } else {
                    color = ContextCompat.getColor(getActivity(), R.color.setting_text_rdonly);
                    text = getString(R.string.pairing_limit_device);
                    expirePairingState.setVisibility(View.VISIBLE);
                    expirePairingState.setText(text);
                    warningImage.setVisibility(View.GONE);
                    rendererState.setVisibility(View.GONE);
                    renderingState.setVisibility(View.GONE);
                }
                registerdName.setTextColor(color);
                deviceDetail.setVisibility(View.VISIBLE);
                passcodeState.setVisibility(View.GONE);
                remoteState.setVisibility(View.GONE);
            } else {
                String userName = item.device.getDisplayName();
                // A remote row with neither an account name nor a nickname gets the
                // registered-number prefix before its display name.
                if (item.device.getAccountName() == null && item.device.getNickname() == null) {
                    userName = getString(R.string.remote_registed_number) + userName;
                }
                registerdName.setText(userName);
                // The passcode is shown only while approval is waiting, rejected or timed out.
                if (item.device.isApprovalWaiting() || item.device.isApprovalRejected() || item.device.isApprovalTimedOut()) {
                    passcodeState.setVisibility(View.VISIBLE);
                    passcodeState.setText(item.device.getPasscode());
                } else {
                    passcodeState.setVisibility(View.GONE);
                }
                warningImage.setVisibility(View.GONE);
                rendererState.setVisibility(View.GONE);
                renderingState.setVisibility(View.GONE);
                expirePairingState.setVisibility(View.GONE);
            }

            if (isRemoteDevice.equals("1")) {
                if (isApproved.equals("0")) {
                    remoteState.setText(getString(R.string.device_approval_wait));
                    remoteState.setVisibility(View.VISIBLE);
                    deviceDetail.setVisibility(View.VISIBLE);
                } else if (isApproved.equals("2")) {
                    remoteState.setText(getString(R.string.device_approval_reject));
                    remoteState.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the detail area's space while hiding it, so the row layout
                    // does not shift in states "2", "3" and "4".
                    deviceDetail.setVisibility(View.INVISIBLE);
                } else if (isApproved.equals("3")) {
                    remoteState.setText(getString(R.string.device_approval_timeout));
                    remoteState.setVisibility(View.VISIBLE);
                    deviceDetail.setVisibility(View.INVISIBLE);
                } else if (isApproved.equals("4")) {
                    remoteState.setText(getString(R.string.pairing_expired));
                    remoteState.setVisibility(View.VISIBLE);
                    deviceDetail.setVisibility(View.INVISIBLE);
                } else {
                    remoteState.setVisibility(View.GONE);
                    deviceDetail.setVisibility(View.VISIBLE);
                }
            }

            // The detail tap passes the device id for local rows and the remote id otherwise, with the
            // type as the second value.
            String udn = null;
            if (isRemoteDevice.equals("0")) {
                udn = item.device.dlnaDevice.getDeviceId();
            } else {
                udn = item.device.getRemoteId();
            }
            // The tap records selectedPosition and the time, then forwards the id and the remote
            // type through notifyResult; taps within 500 ms of the last accepted one are ignored.
            deviceDetail.setOnClickListener(new TagClickListener(udn, isRemoteDevice) {
                @Override
                public void onTagClick(View v, Object tag, String kind) {
                    if (!isClickAllowed(lastClickTime)) {
                        return;
                    }
                    selectedPosition = position;
                    lastClickTime = System.currentTimeMillis();

                    notifyResult((String) tag, kind);
                }

            });
            // Dims the detail area to 0.2 alpha while pressed and restores it on up, cancel or
            // outside; returning false lets the click listener still receive the tap.
            deviceDetail.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    float alpha;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                            alpha = 1.0f;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            alpha = 0.2f;
                            break;
                        default:
                            // Other actions, such as moves, leave the alpha unchanged.
                            return false;
                    }
                    view.setAlpha(alpha);
                    return false;
                }
            });

            item.isRendered = true;
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            if (getItem(position).isSelected()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Row model shared by both lists. isRegistered is set true only by loadRegisteredDevices,
     * isOnline and ipAddress come from search results, and isRendered is set when an adapter draws
     * the row. Lookups such as contains and remove compare rows by identity.
     */
    public class DeviceItem {
        DeviceSettings device;
        boolean isRegistered;
        boolean isOnline;
        boolean isRendered;
        String ipAddress;

        private boolean isSelected() {
            return isRendered;
        }
    }

    /**
     * Starts the device session, shows the search progress and loads stored rows before starting
     * the search, so that onSearchResult can mark them online. It then either resumes pairing or
     * requests the pairing list, and checks remote approvals.
     */
    @Override
    public void onStart() {
        super.onStart();
        DeviceSessionManager.getInstance().start(ForDigaApplication.getInstance());
        searchProgressDialog.show();
        loadRegisteredDevices();
        callback.startDeviceSearch();
        if (resumeFlag) {
            startPairing(selectedUsableItem);
            resumeFlag = false;
        } else {
            callback.refreshPairingList();
        }
        checkRemoteApprovals();
        onScreenStarted();
    }

    /**
     * Dismisses and drops a pending cancel-download question, stops the search and closes both
     * progress dialogs so none is left open after the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cancelDownloadDialog != null) {
            cancelDownloadDialog.dismiss();
            cancelDownloadDialog = null;
        }
        callback.stopDeviceSearch();
        searchProgressDialog.dismiss();
        progressDialog.dismiss();
        onScreenStopped();
    }

    /**
     * Shows error strings passed as msg.obj, one error dialog at a time. While errorDialogBuilder
     * is set, further messages are dropped; OK or Back resets it. Both progress dialogs are closed
     * first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errorMsg = (String) msg.obj;
            if (errorDialogBuilder == null) {
                progressDialog.dismiss();
                searchProgressDialog.dismiss();
                errorDialogBuilder = new AlertDialog.Builder(activity);
                errorDialogBuilder.setMessage(errorMsg);
                errorDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        errorDialogBuilder = null;
                    }
                });
                errorDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                errorDialogBuilder = null;
                            }
                        });
                // Outside taps do not close the dialog; a Back press cancels it and clears the
                // builder through the cancel listener.
                AlertDialog alertDialog = errorDialogBuilder.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        }
    };

    /**
     * Keeps a tag and a kind fixed at construction and forwards each click to onTagClick, which
     * does nothing unless overridden; the registered adapter overrides it for every row.
     */
    private class TagClickListener implements View.OnClickListener {
        Object tag;
        String kind;

        public TagClickListener(Object tag, String kind) {
            this.tag = tag;
            this.kind = kind;
        }

        public void onTagClick(View view, Object tag, String kind) {
        }

        @Override
        public void onClick(View v) {
            onTagClick(v, tag, kind);
        }
    }
}
