/*
 * Shows the photos picked for network printing as a horizontal thumbnail strip, with their count
 * and total size, and lets the user choose a print service and start printing. newInstance packs
 * the photos, totals and service list into arguments that onCreateView reads back. The selected
 * flag on each AlbumLink in services holds the current choice: updateServiceSelection rewrites the
 * flags and saves the choice to AppPreferences, and getSelectedService reads them back. OK first
 * checks MainActivity for active downloads and then opens PrintDownloadDialog; its onOk callback
 * either opens the service URL or launches the service's app, and offers a store page when no app
 * handles the URL. Success, errors and cancellations are reported to AnalyticsTracker, and the
 * host Listener is told when the dialog should close.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.model.AlbumLink;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkPrintDialog extends BaseFragment implements  PrintDownloadDialog.PrintDownloadListener,
        PrintServiceSelectFragment.Listener, MessageDialogFragment.ButtonClickListener{

    /**
     * Set in onAttach and cleared in onDetach. It is the adapter's context and the object cast to
     * MainActivity in onOkClicked.
     */
    private Activity activity = null;

    private RecyclerView recyclerView;
    private SelectedPhotosAdapter adapter;

    private Button cancelButton;
    private Button okButton;
    private LinearLayout currentServiceLayout;
    private TextView selectStrText;
    private ImageView infoImage;
    private ImageView arrowImage;

    private TextView printPhotosText;
    private TextView totalSizeText;

    /**
     * Both lists start empty and are replaced from the arguments in onCreateView, so they stay
     * empty until the view is created.
     */
    private ArrayList<AlbumLink> services = new ArrayList<>();
    private ArrayList<DownloadEntry> selectedPhotos = new ArrayList<>();

    /**
     * Stays null unless the host Activity implements Listener. onOk and onDialogButton check it
     * for null, but the cancel button's click handler does not.
     */
    private Listener listener = null;

    public interface Listener {
        void onPrintDialogClosed();
    }

    /**
     * Stores all four values under the keys that onCreateView reads back. The count and size are
     * shown exactly as passed, not recomputed from contents.
     */
    public static NetworkPrintDialog newInstance(int totalCount, long totalSize, ArrayList<DownloadEntry> contents, ArrayList<AlbumLink> services) {
        Bundle args = new Bundle();
        args.putInt("photoNum", totalCount);
        args.putLong("size", totalSize);
        args.putSerializable("selectedContents", contents);
        args.putSerializable("serviceList", services);
        NetworkPrintDialog fragment = new NetworkPrintDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From Android M on, the Context overload below sets the same fields, so this overload
        // stops after calling super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        this.activity = activity;
        if ((this.activity instanceof Listener)) {
            listener = (Listener) this.activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast assumes the host context is an Activity and throws ClassCastException
        // otherwise.
        activity = (Activity) context;
        if ((this.activity instanceof Listener)) {
            listener = (Listener) this.activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_custom_double_button_photo_network_print, null);

        Bundle bundle = getArguments();
        int photoNum = bundle.getInt("photoNum");
        long size = bundle.getLong("size");

        // The list is sorted in place by the date comparator before the adapter receives it, so
        // thumbnails appear in that order.
        selectedPhotos = AppUtils.castTo(bundle.getSerializable("selectedContents"));
        Collections.sort(selectedPhotos, DownloadEntry.dateComparator());

        services = AppUtils.castTo(bundle.getSerializable("serviceList"));

        cancelButton = (Button) v.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(view -> {
            listener.onPrintDialogClosed();
        });
        okButton = (Button) v.findViewById(R.id.button_ok);
        okButton.setOnClickListener(view -> {
            onOkClicked();
        });

        recyclerView = (RecyclerView) v.findViewById(R.id.selected_photos_thumbnails_recycler_view);
        // activity is non-null here because onAttach runs before onCreateView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectedPhotosAdapter(activity);
        recyclerView.setAdapter(adapter);
        // appendData only copies entries into items, so the explicit notifyDataSetChanged is what
        // makes the RecyclerView bind them.
        adapter.appendData(selectedPhotos);
        adapter.notifyDataSetChanged();

        currentServiceLayout = (LinearLayout) v.findViewById(R.id.current_selected_print_service_layout);
        currentServiceLayout.setOnClickListener(view -> {
            showServiceSelector();
        });
        selectStrText = (TextView) v.findViewById(R.id.select_str);
        infoImage = (ImageView) v.findViewById(R.id.info_image);
        // Opens the selected service's extra string as a URI. updateServiceSelection shows this
        // icon only when extra is non-empty.
        infoImage.setOnClickListener(view -> {
            AlbumLink service = getSelectedService();
            Uri uri = Uri.parse(service.extra);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
        arrowImage = (ImageView) v.findViewById(R.id.image_view);

        printPhotosText = (TextView) v.findViewById(R.id.text_print_photos);
        totalSizeText = (TextView) v.findViewById(R.id.text_photo_total_size);

        // The count and size come straight from the arguments. The service passed in is whichever
        // one already has its selected flag set, and updateServiceSelection then rederives every
        // flag.
        updatePhotoInfo(photoNum, size);
        updateServiceSelection(getSelectedService());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // While the dialog is visible, tablets keep user-chosen orientation and phones are locked
        // to portrait.
        if (ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a tablet hosted in MainActivity is reset here. A phone keeps whatever orientation
        // was set in onStart.
        if (activity instanceof MainActivity
                && ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Reports a cancellation to analytics with status 2 and the number of selected photos.
     */
    @Override
    public void onCancel() {
        logDeselectEvent(selectedPhotos.size());
    }

    @Override
    public void onItemSelected(AlbumLink service) {
        // The chooser's pick goes through the same path as the initial selection, so the flags,
        // saved preference and button states all update together.
        updateServiceSelection(service);
    }

    @Override
    public void onOk(String defaultUrl, int printNum) {
        // The callback can arrive after the fragment has left its activity, and startActivity
        // needs a live activity.
        if (getActivity() == null || isDetached()) {
            return;
        }

        AlbumLink currService = getSelectedService();
        if (currService == null) {
            return;
        }

        // Type one opens urlTemplate as it stands and ignores defaultUrl. Any type other than one
        // or two returns before the select event is logged.
        if (currService.isTypeOne()) {
            Uri uri = Uri.parse(currService.urlTemplate);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(it);
            if (listener != null) listener.onPrintDialogClosed();
        } else if (currService.isTypeTwo()) {
            // Type two builds its URL from defaultUrl. createLaunchIntent returns null when the
            // package named before the first colon has no launch intent or nothing handles the
            // URL, and the store dialog is shown instead. The select event is still logged in that
            // case.
            String url = currService.buildUrl(defaultUrl);
            Intent it = createLaunchIntent(url);
            if (it == null) {
                showLaunchStoreDialog(currService);
            } else {
                getActivity().startActivity(it);
                if (listener != null) listener.onPrintDialogClosed();
            }
        } else {
            return;
        }

        logSelectEvent(printNum);
    }

    @Override
    public void onError(String result, String errorCode) {
        // Shows the failure message and logs it with status 0 and the given error code.
        showErrorDialog(result);
        logPrintEvent(selectedPhotos.size(), result, errorCode);
    }

    @Override
    public void onBackPressed() {
        // Back closes the service chooser if it is open and does nothing else here.
        hideServiceFragment();
    }

    @Override
    public void onDialogButton(String buttonType, Dialog dialog, int which, Object content) {
        // The store dialog puts its AlbumLink under contentKey. For urlTemplate "abc.print:job",
        // the split gives "abc.print", which becomes the store page id.
        if ("launch_store".equals(buttonType)) {
            AlbumLink service = (AlbumLink) content;
            String name = service.urlTemplate.split(":")[0];
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" +name);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        }

        // The dialog is dismissed and the listener told to close whatever button was pressed, so
        // both message dialogs end the print flow.
        dialog.dismiss();

        if (listener != null) listener.onPrintDialogClosed();
    }

    private PrintServiceSelectFragment serviceFragment = null;

    /**
     * The adapter's backing list lives in the outer fragment. It is typed Object, so
     * getItemViewType and onBindViewHolder check each item for DownloadEntry.
     */
    private ArrayList<Object>		items = new ArrayList<Object>();

    /**
     * Holder for view type 0, which covers images and entries with no content. It carries the
     * thumbnail view that onBindViewHolder fills.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {

        View   	rootView;
        ImageView thumbnail;

        public ImageViewHolder(View v) {
            super(v);
            rootView = v;
            thumbnail = (ImageView) v.findViewById(R.id.imageView);
        }
    }

    /**
     * Holder for video (type 1) and unknown (-1) items. It inflates the same layout, but
     * onBindViewHolder binds nothing to it.
     */
    private class PlainViewHolder extends RecyclerView.ViewHolder {
        View   	rootView;

        public PlainViewHolder(View v) {
            super(v);
            rootView = v;
        }
    }

    public class SelectedPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context	context 	= null;

        public SelectedPhotosAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Type -1 from getItemViewType falls through to the default plain holder.
            switch (viewType) {
                case 0:
                    return new ImageViewHolder(
                            inflater.inflate(R.layout.layout_selected_photo_list_item, parent, false));

                case 1:
                    return new PlainViewHolder(
                            inflater.inflate(R.layout.layout_selected_photo_list_item, parent, false));

                default:
                    break;
            }

            return new PlainViewHolder(
                    inflater.inflate(R.layout.layout_selected_photo_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast to ImageViewHolder is sound because onCreateViewHolder builds that holder
            // only for type 0.
            switch (getItemViewType(position)) {
                case 0:
                    ImageViewHolder imageHolder = (ImageViewHolder) holder;
                    Object item = items.get(position);
                    if (!(item instanceof DownloadEntry))
                        break;
                    DownloadEntry entry = (DownloadEntry) item;
                    TvContentItem content = entry.getContent();

                    // Entries with no content are treated as images by getItemViewType, so they
                    // land here and get the placeholder.
                    if (content == null) {

                        imageHolder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image));
                        break;
                    }

                    String key 				= entry.getKey();
                    Bitmap thumb 			= ImageCache.getInstance().getBitmap(key, "thumbnail");
                    // The cache is tried under the entry key first. key plus "_TEMP" is tried only
                    // when the content has no small thumbnail resource.
                    if (thumb == null && ! content.hasSmallThumbnailResource()) {
                        thumb 	= ImageCache.getInstance().getBitmap(key +"_TEMP", "thumbnail");
                    }

                    if (thumb == null) {

                        if (content.getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                        }
                        else if (content.getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
                        }

                        // On a cache miss the placeholder is shown, and a thumbnail request is
                        // queued only if the content has some thumbnail source. Otherwise the
                        // placeholder stays.
                        imageHolder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image));

                        if (content.hasSmallThumbnailResource() || content.hasThumbnail()) {
                            queueUpDownload(entry);
                        }
                    }
                    else {
                        imageHolder.thumbnail.setImageBitmap(thumb);
                    }

                    break;

                case 1:
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end map to -1. Otherwise null content or IMAGE maps to 0, VIDEO
            // to 1, and any other kind to -1.
            if (position >= items.size()) {
                return -1;
            }
            else {
                Object item = items.get(position);
                if (item instanceof DownloadEntry) {
                    TvContentItem content = ((DownloadEntry) item).getContent();
                    if (content == null || content.getMediaKind() == DlnaConstants.ObjectType.IMAGE) {
                        return 0;
                    }
                    else if (content.getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
                        return 1;
                    }
                }
            }

            return -1;
        }

        private void queueUpDownload(DownloadEntry entry) {
            // Runs on every bind that misses the cache, so one entry can be queued again each time
            // its row is rebound.
            PhotoDownloader.getInstance().queueThumbnailRequest(entry);
        }

        /* Append data to the list. */
        public void appendData(ArrayList<DownloadEntry> data) {
            for (int i = 0; i < data.size(); i++) {
                items.add(data.get(i));
            }
        }

    }

    /**
     * A single OK-button message dialog. Targeting this fragment routes its button to
     * onDialogButton, which then closes the print dialog.
     */
    private void showErrorDialog(String msg) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, msg);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog_error");
    }

    private void showLaunchStoreDialog(AlbumLink service) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.print_launch_store));
        // The service travels as the dialog's content so onDialogButton can build the store link
        // from its urlTemplate.
        args.putSerializable(MessageDialogFragment.contentKey, service);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "launch_store");
    }

    /**
     * With no services nothing can be chosen and OK is disabled. With exactly one, it is chosen
     * whatever was passed and the chooser is disabled. With several, the argument decides and the
     * chooser row stays tappable. For example, three services and a null argument show the "no
     * selected" text with OK disabled and the arrow shown.
     */
    private void updateServiceSelection(AlbumLink service) {

        // This can run from chooser callbacks after detach, when getString and the views are
        // unusable.
        if (getActivity() == null || isDetached()) {
            return;
        }

        String serviceText = "";
        int serviceTextColor = 0;
        boolean infoVisible = false;
        boolean arrowVisible = false;
        boolean okEnable = false;

        if (services.size() == 0) {
            service = null;
            serviceText = getString(R.string.no_print_service);
            serviceTextColor = ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_color);
            infoVisible = false;
            arrowVisible = false;
            okEnable = false;
        } else if (services.size() == 1) {
            service = services.get(0);
            serviceText = service.label;
            serviceTextColor = ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black);
            infoVisible = false;
            arrowVisible = false;
            okEnable = true;
        } else {
            if (service != null) {
                serviceText = service.label;
                serviceTextColor = ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black);
                okEnable = true;
            } else {
                serviceText = getString(R.string.no_selected_print_service);
                serviceTextColor = ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_color);
                okEnable = false;
            }

            infoVisible = false;
            arrowVisible = true;
        }

        String selUserId = null;
        // Every service whose id equals the chosen id is flagged, and all others are cleared. This
        // keeps getSelectedService consistent with the screen.
        if (service != null) {
            for (AlbumLink user : services) {
                user.selected = user.id.equals(service.id);
            }
            selUserId = service.id;
        } else {
            for (AlbumLink user : services) {
                user.selected = false;
            }
        }

        // A null id is saved when nothing is selected, clearing the stored choice.
        AppPreferences.setCurrentPrintService(selUserId);
        // Recomputed after the branches, so the info icon depends only on the final service having
        // a non-empty extra.
        infoVisible = (service != null && service.extra != null && !service.extra.equals(""));

        selectStrText.setText(serviceText);
        selectStrText.setTextColor(serviceTextColor);
        infoImage.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
        arrowImage.setVisibility(arrowVisible ? View.VISIBLE : View.INVISIBLE);
        currentServiceLayout.setEnabled(arrowVisible);
        okButton.setEnabled(okEnable);
    }

    private void updatePhotoInfo(int totalCount, long totalSize) {

        // The count is passed to the format string as text, not as a number.
        String text = getString(R.string.print_photos, String.valueOf(totalCount));

        printPhotosText.setText(text);

        // The thresholds are 1024² and 1024³ bytes. For example, 500,000 bytes uses the kilobyte
        // string, 5,000,000 the megabyte string, and 2,000,000,000 the gigabyte string.
        if (totalSize < 1048576L) {
            text = getString(R.string.smapho_photo_kbyte,
                    AppUtils.bytesToKilobytes(totalSize));

        } else if (totalSize < 1073741824L) {
            text = getString(R.string.smapho_photo_mbyte,
                    AppUtils.bytesToMegabytes(totalSize));

        } else {
            text = getString(R.string.smapho_photo_gbyte,
                    AppUtils.bytesToGigabytes(totalSize));
        }

        totalSizeText.setText(text);
    }

    private void onOkClicked() {
        // The check uses getActivity(), but the cast below uses the stored activity field. Both
        // refer to the attached host while the fragment is attached.
        if (!(getActivity() instanceof MainActivity))
            return;

        if (((MainActivity)activity).hasActiveDownloads()) {
            showErrorDialog(getString(R.string.photo_share_other_downloading));
            // Logs the refusal as status 0 with error code "9001" and the same message the user
            // sees.
            logPrintEvent(selectedPhotos.size(), getString(R.string.photo_share_other_downloading), "9001");
            return;
        }

        showShareDialog();
    }

    private void showShareDialog() {

        // Sums getBitrate over the selected entries, in their sorted order, and passes the total
        // to PrintDownloadDialog.
        long totalSize = 0;
        for (DownloadEntry entry : selectedPhotos) {
            totalSize += entry.getBitrate();
        }

        // This fragment is passed as the download listener, so onOk, onError and onCancel come
        // back here.
        PrintDownloadDialog dialog = PrintDownloadDialog.newInstance(this, totalSize, selectedPhotos);
        dialog.show(getFragmentManager(), null);
    }

    private void showServiceSelector() {
        // serviceFragment is non-null only while the chooser is shown. This prevents a second
        // chooser, and isServiceFragmentShown reads the same field.
        if (serviceFragment != null) return;

        serviceFragment = PrintServiceSelectFragment.newInstance();
        serviceFragment.setData(this, services);

        // The chooser is a child fragment placed in a container inside this dialog's own layout.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.select_print_service_container, serviceFragment);
        ft.commit();
    }

    private void hideServiceFragment() {
        if (serviceFragment == null) return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.remove(serviceFragment).commit();
        // Clearing the reference after removal lets showServiceSelector open the chooser again.
        serviceFragment = null;
    }

    /**
     * Two checks must pass. The package before the first colon needs a launch intent, and some
     * activity must accept ACTION_VIEW for the full URL. For "abc.print:job", "abc.print" must be
     * installed and something must handle "abc.print:job".
     */
    private Intent createLaunchIntent(String urlStr) {

        PackageManager pm = ForDigaApplication.getInstance().getPackageManager();

        String pkgName = urlStr.split(":")[0];

        Intent mIntent = pm.getLaunchIntentForPackage(pkgName);
        if (mIntent == null)
            return null;


        Intent main = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));

        List<ResolveInfo> list = pm.queryIntentActivities(main, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) {

            return main;
        }

        return null;
    }

    public boolean isServiceFragmentShown() {
        return serviceFragment != null;
    }

    /**
     * Returns the first service with its flag set, or null when none is flagged or the list is
     * empty.
     */
    private AlbumLink getSelectedService() {
        for (AlbumLink service : services) {
            if (service.selected) {
                return service;
            }
        }

        return null;
    }

    /**
     * The three log helpers differ only in status code: 0 for errors, 1 for a chosen service, and
     * 2 for a cancellation.
     */
    private void logPrintEvent(int total, String errorMessage, String errorCode) {
        String service = getSelectedServiceId();

        AnalyticsTracker.getInstance().trackNetPrint(service, total, 0, errorMessage, errorCode);
    }

    private void logSelectEvent(int total) {
        String service = getSelectedServiceId();

        AnalyticsTracker.getInstance().trackNetPrint(service, total, 1, null, "");
    }

    private void logDeselectEvent(int total) {
        String service = getSelectedServiceId();

        AnalyticsTracker.getInstance().trackNetPrint(service, total, 2, null, "");
    }

    /**
     * Reports the selected service's label, not its id, or an empty string when none is selected.
     */
    private String getSelectedServiceId() {
        AlbumLink service = getSelectedService();

        return service != null ? service.label : "";
    }
}
