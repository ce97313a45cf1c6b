/*
 * Lets only one dialog be on screen at a time across all instances, using a static flag that show
 * sets and the next onResume clears. Before showing, show passes any fragment already held under
 * the same tag to a subclass hook, or dismisses it. onDialogResult chains dialogs: positive opens
 * the next one if given, and negative dismisses this one.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.Date;

public class BaseDialogFragment extends DialogFragment {

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		dismiss();
	}

	public boolean hasElapsed(long beforeClock) {
		long now = new Date().getTime();
		// True only once more than 500 ms have passed since beforeClock, in epoch milliseconds;
		// with beforeClock 1000, now 1501 gives true and now 1500 gives false.
		return now > (beforeClock + 500);
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		// only one dialog may be shown until the next onResume
		synchronized (lock) {
			if (showing) {
				return;
			}

			showing = true;
		}

		// Runs after the flag is claimed, so a concurrent second show returns early.
		dismissTaggedDialog(manager, tag);

		try {
			super.show(manager, tag);
		} catch (Exception e) {
			showing = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		synchronized (lock) {
			showing = false;
		}
	}

	protected void onErrorDialogAction() {
	}

	protected void onSystemDialogAction() {
	}

	protected void onDismissAction() {
	}

	/**
	 * Positive with a null next falls through to dismiss; any other button leaves the dialog open.
	 */
	public void onDialogResult(final int which, final BaseDialogFragment next, String tag) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (next != null) {
				next.show(getFragmentManager(), tag);
				return;
			}
		} else if (which != DialogInterface.BUTTON_NEGATIVE) {
			return;
		}

		dismiss();
	}

	private static void dismissTaggedDialog(final FragmentManager manager, final String tag) {
		if (tag == null) {
			return;
		}

		BaseDialogFragment fragment = (BaseDialogFragment) manager.findFragmentByTag(tag);
		if (fragment == null) {
			return;
		}

		// The system and error tags go to the hooks only; other tags are dismissed only while
		// their dialog is showing.
		if (tag.equals("dialog_system")) {
			fragment.onSystemDialogAction();
		} else if (tag.equals("dialog_error")) {
			fragment.onErrorDialogAction();
		} else {
			Dialog dlg = fragment.getDialog();
			if (dlg == null || !dlg.isShowing()) {
				return;
			}

			fragment.onDismissAction();
			fragment.dismiss();
		}
	}

	/**
	 * Static, so the flag is shared by every instance and subclass.
	 */
	private static Object lock = new Object();
	private static boolean showing = false;

}
