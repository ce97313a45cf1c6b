package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.EventList.EventRecord;
import com.zennolor.ap.hebd.ford.model.StatusList.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * 番組一覧サブ画面
 */

public class ProgramListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

	private ForDigaApplication app = null;
	private RequestManager searchApi = null;
	private DownloadTaskManager downloadManager = null;
	private TransactionMonitor settingsStore = null;

	private ArrayList<StatusInfo> programs;

	private boolean editing = false;

	private LinearLayout footerLayout;

	private float textSize = 14;

    private AlertDialog confirmDialog2 = null;


	public interface ProgramListListener {
		void onDeviceSelected(EventRecord entry);
		void onUpdate();
        void onListReset();

		void onContentSelected(ContentInfo item);
		void onRecordRequested(int mode, int width, int height, JsonParams params, ContentInfo content);
		void onEntryAction(ContentInfo content, JsonParams params, int stability);

		void showConfirmDialog(boolean errored, String status, String message, Runnable task);

		void setEditMode(boolean b);
		void setLoading(boolean b);

		boolean onTouch2(MotionEvent motionEvent);
        void setSelectionMode(boolean b);
    }

	// ビューをフェードアウトさせ、終了後に非表示にする
	class FadeOutTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's background thread, so the fade is posted to uiHandler;
			// views and animators may only be touched on the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The fade always starts from fully opaque, so a view that is already partly
					// faded jumps back to alpha 1 before fading out over 200 ms. Each run replaces
					// fadeAnimator without cancelling the previous one.
					fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1.0f, 0.0f);
					fadeAnimator.setDuration(200);
					fadeAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							// Android also calls onAnimationEnd after a cancel, so the view ends
							// up GONE either way. Its alpha is left at 0, so whoever shows it
							// again must reset alpha as well as visibility.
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
				}
			});
		}
	}

	private class ItemHolder {
		Catalog item;
	}

	private class ProgramViewHolder2 extends RecyclerView.ViewHolder {
		public View rootView;
		public LinearLayout contentLayout;
		public RelativeLayout downloadLayout;
		public RelativeLayout buttonLayout;
		public ImageView downloadIcon;
		public ImageView errorIcon;
		public ImageView unviewedIcon;
		public ImageView errorDetectIcon;
		public TextView reserveText;
		public TextView titleText;
		public TextView extraInfoText;
		public TextView recModeText;
		public TextView deviceNameText;
		public TextView divisionText;
		public LinearLayout diskInfoLayout;
		public ProgressBar downloadProgress;
		public LinearLayout btnLayoutView;
		public CheckBox checkBox;

		public ImageView menuButton;
		public ImageView detailButton;

		/**
		 * Each lookup yields null when the inflated layout lacks that id, and the cast throws if
		 * the view there has another type. ProgramViewHolder uses some of the same ids on its own
		 * layout.
		 */
		public ProgramViewHolder2(View itemView) {
			super(itemView);

			rootView = itemView;

			contentLayout = (LinearLayout)itemView.findViewById(R.id.linearLayout);
			buttonLayout = (RelativeLayout)itemView.findViewById(R.id.program_btn_layout);
			unviewedIcon = (ImageView)itemView.findViewById(R.id.program_unviewed_img);
			errorDetectIcon = (ImageView)itemView.findViewById(R.id.program_errordetect_img);
			reserveText = (TextView)itemView.findViewById(R.id.program_reserve);
			titleText = (TextView)itemView.findViewById(R.id.program_title);
			menuButton = (ImageView)itemView.findViewById(R.id.program_menu);
			extraInfoText = (TextView)itemView.findViewById(R.id.program_extrainfo);
			deviceNameText = (TextView)itemView.findViewById(R.id.program_devicename);
			btnLayoutView = (LinearLayout)itemView.findViewById(R.id.btn_layout);
			checkBox = (CheckBox)itemView.findViewById(R.id.check_box);
			diskInfoLayout = (LinearLayout)itemView.findViewById(R.id.disk_info_layout);
			recModeText = (TextView)itemView.findViewById(R.id.program_recmode);
			divisionText = (TextView)itemView.findViewById(R.id.program_division);
			detailButton = (ImageView)itemView.findViewById(R.id.program_detail);
			downloadLayout = (RelativeLayout)itemView.findViewById(R.id.btn_download_Layout);
			downloadIcon = (ImageView)itemView.findViewById(R.id.btn_download_img);
			errorIcon = (ImageView)itemView.findViewById(R.id.btn_error_img);
			downloadProgress = (ProgressBar)itemView.findViewById(R.id.btn_download_progress);

		}
	}

	private class ProgramViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout container;
		public TextView extraInfoText;
		public TextView sceneNameView;
		public TextView titleText;
		public TextView serviceText;
		public ProgramViewHolder(View view) {
			super(view);

			container = (LinearLayout)view.findViewById(R.id.linearLayout);
			extraInfoText = (TextView)view.findViewById(R.id.program_extrainfo);
			sceneNameView = (TextView)view.findViewById(R.id.program_scene_name);
			titleText = (TextView)view.findViewById(R.id.program_title);
			serviceText = (TextView)view.findViewById(R.id.program_service);
		}
	}

	private interface StringCallback {
		void onResult(String path);
	}

	private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
		public ImageView thumbnail;
		public FrameLayout loadingView;

		public ThumbnailViewHolder(View view) {
			super(view);

			thumbnail = (ImageView)view.findViewById(R.id.imageView);
			loadingView = (FrameLayout)view.findViewById(R.id.program_loading);
		}

	}
	private class ProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private LayoutInflater inflater;

		private final int itemWidth;
		private final int itemHeight;

		private boolean editMode = false;

		/**
		 * The id is the position itself, so a row's id changes whenever items before it are added
		 * or removed.
		 */
		@Override
		public long getItemId(int i) {
			return i;
		}

		public void setEditMode(boolean editing) {

			// Calls with the unchanged mode do nothing. programs must be non-null by the first
			// real change.
			if(this.editMode != editing) {
				this.editMode = editing;
				c(programs.size());
			}
		}

		/**
		 * Throws if programs has not been set yet.
		 */
		public int getProgramCount() {
			return programs.size();
		}

		/**
		 * The index must be from 0 to size minus 1, or get throws IndexOutOfBoundsException.
		 */
		public StatusInfo getProgram(int index) {
			return programs.get(index);
		}

	}

    /**
     * The garbage collector may clear any referent at any time, so get() on an entry can return
     * null and must be checked.
     */
    ArrayList<WeakReference<StatusInfo>> itemRefs;

}
