/*
 * Shows a full-screen, non-cancelable confirmation dialog with the number of photos and videos to
 * download and their total size. On confirm it either hands the entries back to the target
 * fragment or downloads a single entry itself while showing progress. newInstance stores the
 * entries and counts in the arguments of one shared static instance and sets the caller as target.
 * onAttach picks that target up as the DownloadListener, and onCreateView reads the arguments and
 * wires the buttons. The PhotoDownloader callback is registered in onStart and removed in onStop
 * or stopAndDismiss; its events are posted to the main thread to update the text, progress bar and
 * buttons.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.io.Serializable;
import java.util.ArrayList;

public class DownloadProgressDialog extends BaseDialogFragment {
    /**
     * Single object reused by every newInstance call, so each call replaces the arguments and
     * target fragment of the one before; onConfirm also reads the target through this field.
     */
    private static DownloadProgressDialog sInstance = new DownloadProgressDialog();
    /**
     * Set in onAttach only when the target fragment implements DownloadListener; onConfirm calls
     * it for the list fragments, so those targets need to implement the interface.
     */
    DownloadListener listener;

    PhotoDownloader downloadManager = PhotoDownloader.getInstance();
    private TextView messageText;
    private TextView messageTopText;
    private TextView messageBottomText;
    private ProgressBar progressBar;
    private TextView positiveButton;
    private TextView negativeButton;
    private Activity activity = null;
    private Fragment fragment = null;
    /**
     * Entries to download; onCreateView replaces this with the list read from the arguments.
     */
    private ArrayList<DownloadEntry> contents = new ArrayList<>();

    public interface DownloadListener {

        /**
         * ダウンロード対象コンテンツを渡す
         *
         * @param contents ダウンロードコンテンツ
         */
        void onDownloadContents(ArrayList<DownloadEntry> contents);
    }

    /**
     * Packs the title, photo and video counts, total byte size and entry list into a Bundle under
     * the keys onCreateView reads back. It makes the given fragment the target so onAttach and
     * onConfirm can find it, and returns the shared instance rather than a new object.
     */
    static DownloadProgressDialog newInstance(Fragment fragment,
                                              String title, int numberOfPhotos, int numberOfVideos, long totalSize,
                                              ArrayList<DownloadEntry> downloadContents) {

        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putInt("photoNum", numberOfPhotos);
        arguments.putInt("videoNum", numberOfVideos);
        arguments.putLong("size", totalSize);
        arguments.putSerializable("downloadContents", downloadContents);
        sInstance.setArguments(arguments);
        sInstance.setTargetFragment(fragment, 0);
        return sInstance;
    }
    /**
     * Receives PhotoDownloader events while registered, from onStart until onStop or
     * stopAndDismiss. Each handler first returns when the fragment is detached or has no activity,
     * since events keep arriving while it is still registered; the view changes are then posted to
     * the main looper.
     */
    private PhotoDownloader.PhotoCallback downloadObserver = new PhotoDownloader.PhotoCallback() {

        @Override
        public void onProgress(DownloadEntry entry, int progress) {
            // ダイアログが消えたあとも、sessionに登録があるとonProgress()が呼び出される
            // そのためisDetached()を最初に確認して、falseの時だけ処理を行う
            if (isDetached()) {
                return;
            }

            if(getActivity() == null) {
                return;
            }
            // Switches the message to the percentage text, reveals the top and bottom notes and
            // the bar, and sets the bar to the same progress value.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    messageText.setText(getString(R.string.download_photo_progress,
                            progress));
                    messageTopText.setVisibility(View.VISIBLE);
                    messageBottomText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            });
        }

        @Override
        public void onComplete(DownloadEntry entry) {
            // ダイアログが消えたあとも、sessionに登録があるとonComplete()が呼び出される
            // そのためisDetached()を最初に確認して、falseの時だけ処理を行う
            if (isDetached()) {
                return;
            }

            if(getActivity() == null) {
                return;
            }
            // Completion hides the notes, the cancel button and the bar, and turns the positive
            // button into a close button that unregisters and dismisses.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    messageText.setText(getString(R.string.download_photo_complete));
                    messageTopText.setVisibility(View.GONE);
                    messageBottomText.setVisibility(View.GONE);
                    negativeButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            stopAndDismiss();
                        }
                    });
                }
            });
        }

        @Override
        public void onError(DownloadEntry entry, final String result) {
            // ダイアログが消えたあとも、sessionに登録があるとonError()が呼び出される
            // そのためisDetached()を最初に確認して、falseの時だけ処理を行う
            if (isDetached()) {
                return;
            }

            if(getActivity() == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Hands the entry to consumeError, then shows the error text in place of the
                    // message with only a close button left.
                    PhotoDownloader.getInstance().consumeError(entry);
                    messageText.setText(result);
                    messageTopText.setVisibility(View.GONE);
                    messageBottomText.setVisibility(View.GONE);
                    negativeButton.setVisibility(View.GONE);
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            stopAndDismiss();
                        }
                    });
                }
            });
        }

        // Cancel and reset events leave the screen as it is; past the two checks there is nothing
        // to do.
        @Override
        public void onCanceled(DownloadEntry entry) {
            // ダイアログが消えたあとも、sessionに登録があるとonCanceled()が呼び出される
            if (isDetached()) {
                return;
            }

            if(getActivity() == null) {
                return;
            }
        }

        @Override
        public void onReset(DownloadEntry entry) {
            // ダイアログが消えたあとも、sessionに登録があるとonReset()が呼び出される
            if (isDetached()) {
                return;
            }

            if(getActivity() == null) {
                return;
            }
        }
    };

    /**
     * Posts to the main looper even when already on the main thread, so the runnable always runs
     * later and never inline.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Shared exit for the close and cancel buttons and for confirm on list screens. Unregistering
     * before dismissing keeps late events from touching the views of a dismissed dialog.
     */
    private void stopAndDismiss() {
        // 表示が消えた後に不要なイベントが発生させないようにするため
        downloadManager.removePhotoCallback(downloadObserver);
        this.dismiss();
    }

    private void onConfirm() {
        // Chooses by the concrete type of the target fragment; a target of any other type makes
        // the confirm button do nothing.
        Fragment targetFragment = sInstance.getTargetFragment();
        if (targetFragment instanceof PhotoListFragment
                || targetFragment instanceof PhotoAlbumContentListFragment) {
            // ダウンロードは呼び出し元の画面に任せる
            stopAndDismiss();
            // The dialog is dismissed before the listener gets the entries, so the caller starts
            // its download with the dialog already gone.
            listener.onDownloadContents(contents);
        } else if (targetFragment instanceof PhotoPlayerFragment) {
            // 1件だけなのでそのままダウンロード
            final DownloadEntry entry = contents.get(0);
            // Only the first entry is downloaded here, so contents must be non-empty for a player
            // target. The dialog switches to the progress layout at 0% and hides the confirm
            // button before queuing the entry.
            progressBar.setVisibility(View.VISIBLE);
            messageText.setText(getString(R.string.download_photo_progress, 0));
            messageTopText.setText(getString(R.string.download_photo_progress_top));
            messageBottomText.setText(getString(R.string.download_photo_progress_bottom));
            messageTopText.setVisibility(View.VISIBLE);
            messageBottomText.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.GONE);
            downloadManager.enqueuePhotoDownload(entry);
            // キャンセルした時にキャンセルするため
            negativeButton.setOnClickListener(new View.OnClickListener() {
                // Replaces the initial cancel handler: once the entry is queued, cancel also
                // cancels it, after unregistering so the cancel event does not reach this dialog.
                public void onClick(View v) {
                    stopAndDismiss();
                    downloadManager.cancelPhotoDownload(entry);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        // Stretches the dialog window to fill the screen in both directions; the dialog exists by
        // this point in the lifecycle, so its window can be read here.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API level 23 this overload also stores the activity and listener; the Context
        // overload below does the same on every level, so both paths leave the same state.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            this.activity = activity;
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null && targetFragment instanceof DownloadListener) {
                listener = (DownloadListener)targetFragment;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casts the context to Activity, so the dialog has to be hosted by an activity.
        this.activity = (Activity) context;
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof DownloadListener) {
            listener = (DownloadListener)targetFragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog without a title bar, using the app's sub-menu theme.
        setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_custom_double_button_download, container, false);
        fragment = this;
        Bundle arguments = getArguments();
        String title = arguments.getString("title");
        int numberOfPhotos = arguments.getInt("photoNum");
        int numberOfVideos = arguments.getInt("videoNum");
        long totalSize = arguments.getLong("size");
        Serializable serializable = arguments.getSerializable("downloadContents");
        // Restores the list put in by newInstance; AppUtils.castTo turns the Serializable into the
        // type of the contents field.
        contents = AppUtils.castTo(serializable);

        // Back presses and outside touches do not dismiss the dialog, so the buttons are the only
        // exits.
        setCancelable(false);
        TextView info = (TextView) rootView.findViewById(R.id.info);

        String filesize;
        // Picks the unit by size: below 1,048,576 bytes uses kilobytes, from 1,073,741,824 bytes
        // uses gigabytes, and anything between uses megabytes. For example, 5,000,000 bytes falls
        // in the megabyte branch. Both limits fit in an int.
        if (totalSize < (1024 * 1024)) {
            filesize = getString(R.string.smapho_photo_kbyte, AppUtils.bytesToKilobytes(totalSize));
        } else if (totalSize >= (1024 * 1024 * 1024)) {
            filesize = getString(R.string.smapho_photo_gbyte, AppUtils.bytesToGigabytes(totalSize));
        } else {
            filesize = getString(R.string.smapho_photo_mbyte, AppUtils.bytesToMegabytes(totalSize));
        }

        // The info text is the photo and video count line with the formatted size on a second
        // line.
        info.setText(getString(R.string.download_photo_info,numberOfPhotos,numberOfVideos) + "\n" + filesize);

        progressBar = (ProgressBar) rootView.findViewById(R.id.download_progress);
        messageText = (TextView) rootView.findViewById(R.id.message);
        messageText.setText(getString(R.string.download_photo_start));
        messageTopText = (TextView) rootView.findViewById(R.id.message_top);
        messageBottomText = (TextView) rootView.findViewById(R.id.message_bottom);
        // The progress notes start hidden and appear only once progress arrives or confirm starts
        // a single download.
        messageTopText.setVisibility(View.GONE);
        messageBottomText.setVisibility(View.GONE);
        positiveButton = (TextView) rootView.findViewById(R.id.positive);
        negativeButton = (TextView) rootView.findViewById(R.id.negative);
        // Initial handlers: confirm runs onConfirm, and cancel only unregisters and dismisses.
        // onConfirm and the callbacks later replace these handlers.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onConfirm();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopAndDismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach, so onStop's MainActivity check sees null
        // after detaching.
        this.activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tablets allow user rotation while the dialog is shown; phones are locked to portrait.
        if (ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // コールバック追加
        downloadManager.addPhotoCallback(downloadObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // On stop, a tablet whose host is MainActivity gets user rotation set again; other hosts
        // keep the orientation onStart set.
        if (activity instanceof MainActivity && ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        // コールバック削除
        downloadManager.removePhotoCallback(downloadObserver);
    }
}
