package com.zennolor.ap.hebd.ford.activity;

import android.os.Bundle;

/**
 * Full-screen list of the episodes of one drama group of the drama list. It works as the
 * recordings summary does: a tap plays the episode through the host, and once every episode has
 * been viewed the drama list is told to mark the group viewed (MainTabFragment.dispatchToFragment
 * routes the report by this class).
 */
public class DramaSummaryFragment extends RecordSummaryDetailFragment {

    /** The host plays the episodes and passes the viewed group on to the drama list. */
    public interface DramaSummaryHost extends RecordSummaryDetailFragment.FragmentCallback {
    }

    /**
     * The tag is the device id of the drama list that opened the group.
     */
    public static DramaSummaryFragment newInstance(String tag) {
        DramaSummaryFragment fragment = new DramaSummaryFragment();
        Bundle args = new Bundle();
        args.putString("deviceId", tag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The drama group (a StatusGroup) to show; set before the fragment is added.
     */
    public void setCurrentItem(Object item) {
        setSummaryItem(item);
    }
}
