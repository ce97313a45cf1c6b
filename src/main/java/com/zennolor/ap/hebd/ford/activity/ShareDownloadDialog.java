/*
 * Full-screen, non-cancelable dialog that downloads DownloadEntry items through PhotoDownloader,
 * then opens the system share chooser for the files or shows an error. newInstance puts the
 * entries on one static instance, onCreate registers the share listener, and onCreateView reads
 * the entries, resets the counters in startDownload and starts the downloads. Listener callbacks
 * update the counts and URI list, and onAllDone picks the outcome. UI work is posted to the main
 * thread, and dismissDialog defers the dismiss to onResume when the fragment is not resumed. The
 * screen-on counter is held from onStart to onStop.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.util.ArrayList;

public class ShareDownloadDialog extends DialogFragmentBase implements MessageDialogFragment.ButtonClickListener{
    /**
     * Every newInstance call returns this same object, replacing its arguments and target
     * fragment.
     */
    private static ShareDownloadDialog sharedInstance = new ShareDownloadDialog();
    private static String errorAllTag = "ERROR_ALL";
    private static String errorAnyTag = "ERROR_ANY";

    private ConstraintLayout progressLayout;
    private ProgressBar progressBar;

    PhotoDownloader downloader = PhotoDownloader.getInstance();
    private ArrayList<DownloadEntry> contents = new ArrayList<>();
    /**
     * Content URIs of the downloaded files, filled in onCompleted and cleared in onCreateView;
     * shareFiles sends exactly these.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    private int totalCount = 0;
    /**
     * Incremented by onFailed; onAllDone compares it with totalCount to choose between the all and
     * any error messages.
     */
    private int successCount = 0;
    /**
     * Incremented by onCanceled; onAllDone shares only when this is 0 and successCount is also 0.
     */
    private int completedCount = 0;
    private String lastError = null;

    enum DismissAction {
        DISMISS
    }
    /**
     * Queued when dismissDialog runs while the fragment is not resumed; onResume replays it.
     */
    private ArrayList<DismissAction> pendingActions = new ArrayList<>();

    /**
     * Counts of downloaded images and videos, reset in startDownload and sent by logShareResult.
     */
    private int photoCount = 0;
    private int movieCount = 0;
    private PhotoDownloader.ShareListener downloadListener = new PhotoDownloader.ShareListener() {
        @Override
        public void onFinished() {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                    dismissDialog();
                }
            });
        }

        @Override
        public void onCanceled(DownloadEntry entry) {
            completedCount++;
        }

        @Override
        public void onProgress(DownloadEntry entry, int progress) {
            // Passes the downloader's progress value straight to the bar.
            progressBar.setProgress(progress);
        }

        @Override
        public void onCompleted(DownloadEntry entry, File file) {
            // A file that getUriForFile cannot map is left out of the share list, but it is still
            // counted as a photo or movie below.
            if (file != null) {
                try {
                    Uri uri = FileProvider.getUriForFile(ForDigaApplication.getInstance(), "com.zennolor.dokodemodiga.fileprovider", file);
                    uris.add(uri);
                } catch (Exception e) {}
            }
            if(entry.getContent().isImage()) {
                photoCount++;
            } else if (entry.getContent().isVideo()){
                movieCount++;
            }
        }

        @Override
        public void onFailed(DownloadEntry entry, String reason) {
            successCount++;
            lastError = reason;
        }

        @Override
        public void onAllDone(String reason) {
            // Example with totalCount 3: three onFailed calls take the all branch, one or two take
            // the any branch, zero with no cancel shares the files, and zero with a cancel just
            // closes.
            if(successCount >= totalCount){
                final String message;
                final String tag;

                // The reason from the last onFailed call alone decides between the free-space text
                // and the general error text.
                if(lastError != null && lastError.equals(getString(R.string.download_photo_not_enough_space))){
                    message =  getString(R.string.photo_share_shortage_of_free_space_all);
                    tag = errorAllTag;
                    showErrorDialog(message, tag);
                    // The result is reported to analytics with a code only in the all-failed
                    // branch; the any branch reports nothing here.
                    reportResult(getString(R.string.photo_share_shortage_of_free_space_all), "9002");
                }else{
                    message =  getString(R.string.photo_share_download_error_all);
                    tag = errorAllTag;
                    showErrorDialog(message, tag);
                    reportResult(getString(R.string.photo_share_download_error_all), "9999");
                }
            }else if(successCount > 0){
                final String message;
                final String tag;

                if(lastError != null && lastError.equals(getString(R.string.download_photo_not_enough_space))){
                    message =  getString(R.string.photo_share_shortage_of_free_space_any);
                    tag = errorAnyTag;
                }else{
                    message =  getString(R.string.photo_share_download_error_any);
                    tag = errorAnyTag;
                }
                showErrorDialog(message, tag);
            }else if(completedCount == 0){
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                        shareFiles();
                        dismissDialog();
                    }
                });
            }else{
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                        dismissDialog();
                    }
                });
            }
        }
    };

    /**
     * The entries travel as a Serializable argument under KEY_CONTENT and are read back in
     * onCreateView.
     */
    static ShareDownloadDialog newInstance(android.support.v4.app.Fragment target, ArrayList<DownloadEntry> contents) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_CONTENT", contents);
        sharedInstance.setArguments(args);
        sharedInstance.setTargetFragment(target, 0);
        return sharedInstance;
    }

    private void postToMainThread(Runnable runnable){
        // A new Handler on the main looper each time, so callbacks from any thread run on the UI
        // thread in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void showErrorDialog(String message, String tag){
        // When the last footer function is not 3, no error message is shown and the dialog closes
        // without sharing.
        if(AppPreferences.getLastFooterFunction() != 3){
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                    dismissDialog();
                }
            });
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, null);
        bundle.putSerializable(MessageDialogFragment.messageKey, message);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        // Single-button message with the positive button recommended; the tag passed in routes the
        // OK press in onDialogButton.
        bundle.putInt(MessageDialogFragment.typeKey, 1);
        bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setTargetFragment(this, 0);
        messageDialog.setArguments(bundle);
        // commitAllowingStateLoss lets the dialog be added even after the activity's state has
        // been saved, which a plain commit would refuse.
        getFragmentManager().beginTransaction().add(messageDialog, tag).commitAllowingStateLoss();
    }

    private void reportResult(String message, String code){
        // Counts the requested entries rather than the files that arrived, and passes 0 as the
        // result type with the given code.
        int[] types = countTypes();
        AnalyticsTracker.getInstance().trackSnsShare(types[0], types[1], 0, message, code);
    }

    /**
     * The share listener is removed on an actual dismiss or at destroy, so a queued dismiss keeps receiving
     * downloader events.
     */
    private void dismissDialog(){
        if(isResumed()){
            downloader.removeShareListener(downloadListener);
            dismiss();
        }else{
            pendingActions.add(DismissAction.DISMISS);
        }
    }

    private void startDownload(){
        progressLayout.setVisibility(View.VISIBLE);
        successCount = 0;
        completedCount = 0;
        photoCount = 0;
        movieCount = 0;
        lastError = null;
        downloader.startShareDownloads(contents, 1);
    }

    private void shareFiles(){
        Intent sendIntent = null;
        Intent viewerIntent = null;
        Intent share = null;
        // For one file, the chooser wraps ACTION_SEND and adds a direct viewer as an initial
        // option. Otherwise ACTION_SEND_MULTIPLE gets the common MIME type, or "*/*" when the
        // types differ. An empty list also takes the multiple branch, with an empty
        // type.
        if(uris.size() == 1){
            sendIntent = new Intent(Intent.ACTION_SEND);
            viewerIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = uris.get(0);
            String type = ForDigaApplication.getInstance().getContentResolver().getType(uri);
            viewerIntent.setDataAndType(uri, type);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType(type);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share = Intent.createChooser(sendIntent, null);
            share.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ viewerIntent });

            // If no activity can handle the chooser, nothing is started and no share result is
            // logged.
            if(share.resolveActivity(getActivity().getPackageManager()) == null){
                return;
            }
        }else {
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            StringBuilder builder = new StringBuilder();
            for (Uri uri : uris) {
                String type = ForDigaApplication.getInstance().getContentResolver().getType(uri);
                if (builder.length() == 0) {
                    builder.append(type);
                } else if (!builder.toString().equals(type)) {
                    builder.setLength(0);
                    builder.append("*/*");
                }
            }
            sendIntent.setType(builder.toString());
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share = Intent.createChooser(sendIntent, null);

            if(share.resolveActivity(getActivity().getPackageManager()) == null){
                return;
            }
        }
        startActivity(share);
        // Logged only after the chooser has been started.
        logShareResult();
    }

    /**
     * Returns image and video counts over all requested entries; entries that are neither are not
     * counted.
     */
    private int[] countTypes(){
        int photos = 0;
        int movies = 0;
        for (DownloadEntry entry : contents) {
            if (entry.getContent().isImage()) {
                photos++;
            } else if (entry.getContent().isVideo()) {
                movies++;
            }
        }
        return new int[]{photos, movies};
    }

    private void logShareResult(){
        AnalyticsTracker.getInstance().trackSnsShare(photoCount, movieCount, 1, null, "");
    }

    private void logDownloadResult(){
        int[] types = countTypes();
        // Logged when the user cancels, with counts from the requested entries and result type 2.
        AnalyticsTracker.getInstance().trackSnsShare(types[0], types[1], 2, null, "");
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object key) {
        dialog.dismiss();
        final Runnable runner;

        // The all tag just closes the dialog, and the any tag shares the files that did arrive
        // before closing; any other tag returns after the message dialog is closed.
        if(errorAllTag.equals(tag)) {
            runner = new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                    dismissDialog();
                }
            };
        }else if(errorAnyTag.equals(tag)){
            runner = new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                    shareFiles();
                    dismissDialog();
                }
            };
        }else{
            return;
        }
        postToMainThread(runner);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        // Stretches the dialog window to fill the screen in both directions.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
        // Registered once per onCreate and removed in dismissDialog or onDestroy.
        downloader.addShareListener(downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloader.removeShareListener(downloadListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_custom_share, container, false);
        // Takes the list from arguments, so every view creation restarts the download for the
        // entries last passed to newInstance.
        contents = (ArrayList<DownloadEntry>) ObjectCopier.castTo(getArguments().getSerializable("KEY_CONTENT"));
        totalCount = contents.size();
        // Clears URIs left from a previous run of the shared instance before the new downloads
        // fill it.
        uris.clear();
        setCancelable(false);

        progressLayout = (ConstraintLayout)view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // Tapping the progress bar cancels the share downloads; the listener's onCanceled and
        // onAllDone then decide how the dialog closes.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloader.cancelShareDownloads();
                logDownloadResult();
            }
        });
        startDownload();

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Replays a dismiss queued while the fragment was paused; dismissDialog now sees it
        // resumed, so it removes the listener and dismisses.
        if(!pendingActions.isEmpty() && pendingActions.get(0) == DismissAction.DISMISS) {
            pendingActions.clear();
            dismissDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered with ScreenOnCounter while started and released in onStop.
        ScreenOnCounter.getInstance().acquireFragment(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ScreenOnCounter.getInstance().releaseFragment(this);
    }
}
