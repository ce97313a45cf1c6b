/*
 * Downloads a set of entries for printing as soon as its view is created, showing the photo count,
 * total size and progress in a full-screen, non-cancelable dialog. The PhotoDownloader share
 * listener is registered in onStart and removed in onStop or cancelDownload. It counts failures,
 * and on the final onAllDone it either reports an all-failed error to the target fragment or shows
 * a result with an OK button. The target fragment receives onOk, onCancel or onError through
 * PrintDownloadListener, which onAttach takes from the target set by newInstance. While started,
 * the fragment is also held in ScreenOnCounter.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ScreenOnCounter;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class PrintDownloadDialog extends BaseDialogFragment {
    /**
     * Shared single object returned by every newInstance call; each call overwrites its arguments
     * and target.
     */
    private static PrintDownloadDialog sInstance = new PrintDownloadDialog();
    /**
     * Null when the target fragment does not implement PrintDownloadListener; every call site
     * checks for that.
     */
    private PrintDownloadListener listener;

    PhotoDownloader downloadManager = PhotoDownloader.getInstance();
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView photoSizeText;
    private TextView cancelButton;
    private TextView okButton;
    private TextView resultText;
    private TextView waitText;
    private TextView launchServiceText;

    private ArrayList<DownloadEntry> contents = new ArrayList<>();
    /**
     * Number of failed entries: only onFailed increments it; startDownload
     * resets it to 0.
     */
    private int failedCount;

    /**
     * Text of the most recent failure, compared with the not-enough-space string to choose the
     * result message.
     */
    private String lastErrorMessage = null;
    /**
     * Message from an onAllDone that was not an all-failed result, handed to onOk when OK is
     * pressed.
     */
    private String lastMessage = null;

    public interface PrintDownloadListener {

        /**
         * ダウンロード完了時処理
         *
         * @param message ダウンロード結果メッセージ
         * @param count ダウンロード成功ファイル数
         */
        void onOk(String message, int count);

        /**
         * ダウンロードキャンセル時処理
         */
        void onCancel();

        /**
         * ダウンロードエラー処理
         *
         * @param message エラーメッセージ
         * @param result  ダウンロード失敗コード（エラーコード）
         */
        void onError(String message, String result);
    }

    /**
     * Stores the byte size and entry list under the keys onCreateView reads, and makes the caller
     * the target fragment that onAttach turns into the listener.
     */
    static PrintDownloadDialog newInstance(Fragment fragment, long totalSize,
                                           ArrayList<DownloadEntry> downloadContents) {
        Bundle arguments = new Bundle();
        arguments.putLong("size", totalSize);
        arguments.putSerializable("downloadContents", downloadContents);
        sInstance.setArguments(arguments);
        sInstance.setTargetFragment(fragment, 0);
        return sInstance;
    }

    /**
     * Events from the share downloads. onFinished, onProgress and onAllDone return early when
     * detached or without an activity, while onFailed records every failure with no such check.
     */
    private PhotoDownloader.ShareListener downloadObserver = new PhotoDownloader.ShareListener() {
        @Override
        public void onFinished() {
            if(getActivity() == null) {
                return;
            }

            if (isDetached()) {
                return;
            }
            runOnMainThread(() -> {
                // A finish event hides the progress area and dismisses the dialog without
                // notifying the listener.
                progressLayout.setVisibility(View.GONE);
                cancelDownload();
            });
        }

        @Override
        public void onCanceled(DownloadEntry entry) {

        }

        @Override
        public void onProgress(DownloadEntry entry, int progress) {
            // ダイアログが消えたあとも、sessionに登録があるとonProgress()が呼び出される
            // そのためisDetached()を最初に確認して、falseの時だけ処理を行う
            if(getActivity() == null) {
                return;
            }

            if (isDetached()) {
                return;
            }
            progressBar.setProgress(progress);
            runOnMainThread(() -> progressText.setText(getString(R.string.download_photo_progress, progress)));
        }

        @Override
        public void onCompleted(DownloadEntry entry, File file) {

        }

        @Override
        public void onFailed(DownloadEntry entry, String result) {
            // Feeds the all-failed test in onAllDone and the success count passed to onOk; only
            // the text of the last failure is kept.
            failedCount++;
            lastErrorMessage = result;
        }

        @Override
        public void onAllDone(String message) {
            // ダイアログが消えたあとも、sessionに登録があるとonAllDone()が呼び出される
            // そのためisDetached()を最初に確認して、falseの時だけ処理を行う
            if(getActivity() == null) {
                return;
            }

            if (isDetached()) {
                return;
            }
            // Treated as all failed when every entry failed or no message came back, e.g. 3 of 3
            // failed. With a listener, the dialog closes and onError gets a space-shortage or a
            // general error text plus the fixed code; without one, nothing changes here.
            if (failedCount == contents.size() || message == null) {
                if (listener != null) {
                    String toastMessage;
                    cancelDownload();
                    if (lastErrorMessage != null && lastErrorMessage.equals(getString(R.string.download_photo_not_enough_space))) {
                        toastMessage = getString(R.string.print_service_shortage_of_free_space_all); // 送信データのファイル容量/作業用領域不足エラー
                    } else {
                        toastMessage = getString(R.string.print_service_download_error_all); // エラー案内
                    }
                    listener.onError(toastMessage, "9999");
                }
            } else {
                // 全件失敗ではない場合は結果を表示し、OKボタンで続行させる
                lastMessage = message;
                // Some or no failures: the progress area and wait note give way to the result
                // text, the print-service note and an OK button in place of cancel.
                runOnMainThread(() -> {
                    String toastMessage;
                    // No failures gives the complete text. Otherwise a last error equal to the
                    // not-enough-space string gives the space text, and any other error gives the
                    // partial-failure text.
                    if (failedCount == 0) {
                        // 失敗なし
                        toastMessage = getString(R.string.print_service_download_photo_complete);
                    } else {
                        if (lastErrorMessage != null && lastErrorMessage.equals(getString(R.string.download_photo_not_enough_space))) {
                            toastMessage = getString(R.string.print_service_shortage_of_free_space); // 送信データのファイル容量/作業用領域不足エラー
                        } else {
                            toastMessage = getString(R.string.print_service_download_error_some); // エラー案内
                        }
                    }
                    resultText.setText(toastMessage);
                    resultText.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    waitText.setVisibility(View.GONE);
                    launchServiceText.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                });
            }

        }
    };

    /**
     * Always posts, so the runnable runs later on the main looper even when called from it.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Resets the failure count before each run, so failures from an earlier run do not carry into
     * onAllDone.
     */
    private void startDownload() {
        failedCount = 0;
        progressLayout.setVisibility(View.VISIBLE);
        downloadManager.startShareDownloads(contents, 2);
    }

    /**
     * Used by finish, all-failed, cancel and OK. It only unregisters and dismisses and does not
     * call cancelShareDownloads itself; the cancel button does that separately.
     */
    public void cancelDownload() {
        // 表示が消えた後に不要なイベントが発生させないようにするため
        downloadManager.removeShareListener(downloadObserver);
        this.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        // Makes the dialog window fill the screen in both directions.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment targetFragment = getTargetFragment();
        // instanceof is false for null, so a missing target leaves the listener null.
        if (targetFragment instanceof PrintDownloadListener) {
            listener = (PrintDownloadListener)targetFragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_custom_single_button_download_network_print, container, false);

        Bundle arguments = getArguments();
        long totalSize = arguments.getLong("size");
        Serializable serializable = arguments.getSerializable("downloadContents");
        // Restores the list stored by newInstance; its size is the photo count shown and the base
        // for the success count given to onOk.
        contents = AppUtils.castTo(serializable);

        // Back presses and outside touches cannot close the dialog; only the buttons or download
        // events do.
        setCancelable(false);
        progressLayout = (LinearLayout)rootView.findViewById(R.id.download_progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.download_progress);
        progressText = (TextView)rootView.findViewById(R.id.download_progress_text);
        photoSizeText = (TextView)rootView.findViewById(R.id.photo_size_text);
        resultText = (TextView)rootView.findViewById(R.id.download_result_text);
        waitText = (TextView)rootView.findViewById(R.id.download_wait_text);
        launchServiceText = (TextView)rootView.findViewById(R.id.launch_print_service_text);
        cancelButton =(TextView)rootView.findViewById(R.id.button_cancel);
        okButton =(TextView)rootView.findViewById(R.id.button_ok);

        progressBar.setProgress(0);
        progressText.setText(getString(R.string.download_photo_progress, 0));
        String photoSize = getString(R.string.print_service_download_photo_info, contents.size()) + "\n";
        // サイズ文字列生成
        if (totalSize < (1024 * 1024)) {
            // Under 1,048,576 bytes the size is shown in kilobytes, from 1,073,741,824 bytes in
            // gigabytes, and otherwise in megabytes; e.g. 2,000,000,000 bytes shows gigabytes.
            photoSize = photoSize +
                    getString(R.string.smapho_photo_kbyte, AppUtils.bytesToKilobytes(totalSize));
        } else if (totalSize >= (1024 * 1024 * 1024)) {
            photoSize = photoSize +
                    getString(R.string.smapho_photo_gbyte, AppUtils.bytesToGigabytes(totalSize));
        } else {
            photoSize = photoSize +
                    getString(R.string.smapho_photo_mbyte, AppUtils.bytesToMegabytes(totalSize));
        }
        photoSizeText.setText(photoSize);
        // Cancel unregisters and dismisses first, so events caused by cancelling the share
        // downloads no longer reach this dialog, then it tells the listener.
        cancelButton.setOnClickListener((v) -> {
            // キャンセルボタンイベント
            cancelDownload();
            downloadManager.cancelShareDownloads();
            if (listener != null) {
                listener.onCancel();
            }
        });
        // OK reports the kept message and the number of successes, e.g. 5 entries with 2 failures
        // give a count of 3.
        okButton.setOnClickListener((v) -> {
            // OKボタンイベント
            cancelDownload();
            if (listener != null) {
                listener.onOk(lastMessage, contents.size() - failedCount);
            }
        });
        // OK stays hidden until an onAllDone that was not an all-failed result shows it; the
        // download itself starts here, while the view is being built.
        okButton.setVisibility(View.GONE);
        startDownload();
        return rootView;
    }

    @Override
    public void onStart() {
        // Registering here and removing in onStop ties the events to the started state; the
        // fragment is held in ScreenOnCounter for the same span.
        super.onStart();
        // コールバック追加
        downloadManager.addShareListener(downloadObserver);
        ScreenOnCounter.getInstance().acquireFragment(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // コールバック削除
        downloadManager.removeShareListener(downloadObserver);
        ScreenOnCounter.getInstance().releaseFragment(this);
    }
}
