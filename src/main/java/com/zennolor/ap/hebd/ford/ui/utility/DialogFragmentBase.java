package com.zennolor.ap.hebd.ford.ui.utility;

import com.zennolor.ap.hebd.ford.activity.BaseDialogFragment;

/**
 * Base of the app's own dialogs: the show guard and button handling of BaseDialogFragment.
 */
public class DialogFragmentBase extends BaseDialogFragment {
}
