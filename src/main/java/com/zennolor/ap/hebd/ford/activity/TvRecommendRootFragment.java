/*
 * Shows one of two recommendation child fragments, picked by a spinner whose position is saved in
 * preferences: position 0 (broadcast order) puts RecommendFragment in the container, and position
 * 1 (record order) puts RecommendFragment2 there. Visibility changes drive the polling inherited
 * from BaseFragment. Becoming visible restarts the poll task and starts delayed retries on a
 * background handler that turn off the child's scrolling until its scroll listener attaches.
 * Becoming hidden cancels polling and turns scrolling back on. The poll task reports the shown
 * child's sort order to analytics, and pending action flags make the shown child reload when the
 * fragment becomes visible or on onLeave.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;

import java.util.TimerTask;

public class TvRecommendRootFragment extends BaseFragment {
    /**
     * Each constant equals the spinner position of its child fragment, so the poll task can report
     * the same number the user picked.
     */
    public static int RECORD_SORT = 1;
    public static int BROADCAST_SORT = 0;

    /**
     * Sizes the spinner's item array; index 0 is the broadcast label and index 1 the record label.
     */
    private static int SORT_OPTION_COUNT = 2;   //Spinner items number

    /**
     * Runs the delayed retries posted by scheduleRefresh; resumeChildFragment and onDetach call
     * flushPending on it.
     */
    private BackgroundHandler scheduler = new BackgroundHandler("TvRecommendRootFragment");
    private Spinner sortSpinner = null;
    /**
     * Set at the very start of setUserVisibleHint, before its null-activity and detached checks,
     * so it holds the latest hint even while the fragment is not attached.
     */
    private boolean userVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        // The spinner is only looked up here, so onViewCreated depends on this having run first.
        sortSpinner = (Spinner) view.findViewById(R.id.broadcast_or_title_sort_select_spinner);
        registerAction(131210);
        // Starts each new view with no action flags, so onLeave and setUserVisibleHint do not
        // reload the child right after creation.
        clearActionFlags();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        scheduler.flushPending();
        resetPolling();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        String[] items = new String[SORT_OPTION_COUNT];
        items[0] = getString(R.string.broadcasting_notification);
        items[1] = getString(R.string.record_notification);
        // getView and getDropDownView set each row's text from getItem, so both the closed spinner
        // and its list show the label at that position.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_sort_spinner_item,
                items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, convertView, parent);
                text.setText(getItem(position));
                return text;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setText(getItem(position));
                return text;
            }
        };
        adapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tab is saved before the child is swapped, so it is persisted even if
                // showChildFragment returns early.
                AppPreferences.setRecommendTab(position);
                showChildFragment(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int index = AppPreferences.getRecommendTab();
        // The listener is already registered, so the selection event that follows shows the saved
        // tab's child fragment.
        sortSpinner.setSelection(index);

        // Polling must be set up before the visibility check below, which may start it.
        initChildFragment();

        if (getUserVisibleHint() && isUserVisible()) {
            schedulePolling();
        }
    }

    /**
     * Synchronized so concurrent selection events don't interleave their transactions. A tab other
     * than 0 or 1 leaves the container as it is.
     */
    private synchronized void showChildFragment(int tab) {
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        if (tab == 0) {
            fm.beginTransaction().replace(R.id.recommend_container, new RecommendFragment()).commitAllowingStateLoss();
            // Running the transaction now means the findFragmentById lookups elsewhere see the new
            // child right away.
            fm.executePendingTransactions();
        } else if (tab == 1) {
            fm.beginTransaction().replace(R.id.recommend_container, new RecommendFragment2()).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        // Polling restarts with a fresh task so the next report matches the child that was just
        // shown.
        if (getUserVisibleHint() && isUserVisible()) {
            resumePolling();
        }
    }

    // Retries until the fragment and its child fragment are ready.
    private void scheduleRefresh() {
        // Until the fragment is added, this method reposts itself every 100 ms and does nothing
        // else.
        if (!isAdded()) {
            scheduler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleRefresh();
                }
            }, 100);
            return;
        }
        // The retry re-enters the whole method, so the isAdded check runs again on every cycle.
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                scheduleRefresh();
            }
        };
        // After 500 ms, scrolling is turned off on the current child and its scroll listener is
        // attached. Each failed attempt adds 100 ms plus another 500 ms, so retries are about 600
        // ms apart.
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getChildFragmentManager();
                if (fm == null) {
                    return;
                }
                Fragment fragment = fm.findFragmentById(R.id.recommend_container);
                if (fragment == null) {
                    scheduler.postDelayed(retry, 100);
                    return;
                }

                // The loop stops only when attachScrollListener returns true. A false result, or a
                // child of any other type, keeps it retrying.
                boolean splits = false;
                if (fragment instanceof RecommendFragment) {
                    RecommendFragment recommendFragment = (RecommendFragment) fragment;
                    recommendFragment.applyScrollEnabled(false);
                    splits = recommendFragment.attachScrollListener();
                } else if (fragment instanceof RecommendFragment2) {
                    RecommendFragment2 recommendFragment2 = (RecommendFragment2) fragment;
                    recommendFragment2.setHorizontalScrollEnabled(false);
                    splits = recommendFragment2.attachScrollListener();
                }
                if (splits) {
                    return;
                }
                scheduler.postDelayed(retry, 100);
            }
        }, 500);
    }

    private void resumeChildFragment() {
        // Runs flushPending on the scheduler before turning scrolling back on. This undoes what
        // scheduleRefresh turned off.
        scheduler.flushPending();
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.recommend_container);
        if (fragment == null) {
            return;
        }
        if (fragment instanceof RecommendFragment) {
            RecommendFragment recommendFragment = (RecommendFragment) fragment;
            recommendFragment.applyScrollEnabled(true);
        } else if (fragment instanceof RecommendFragment2) {
            RecommendFragment2 recommendFragment2 = (RecommendFragment2) fragment;
            recommendFragment2.setHorizontalScrollEnabled(true);
        }
    }

    @Override
    public void resumePolling() {
        // A java.util.TimerTask can be scheduled only once, so the old task is cancelled and a new
        // one is built before scheduling again.
        cancelPolling();
        setSent(false);
        setPollTask(new TvRecommendRootFragment.RecommendRefreshTask());
        schedulePolling();
    }

    private class RecommendRefreshTask extends TimerTask {
        @Override
        public void run() {
            // If no child is found, or it is of an unknown type, setSent is never called, so a
            // later run tries again.
            if (isPollingPending()) {
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.recommend_container);
                if (fragment == null) {
                    return;
                }
                if (fragment instanceof RecommendFragment) {
                    AnalyticsTracker.getInstance().trackRecommendNotice(BROADCAST_SORT);
                } else if (fragment instanceof RecommendFragment2) {
                    AnalyticsTracker.getInstance().trackRecommendNotice(RECORD_SORT);
                } else {
                    return;
                }
                setSent(true);
            }
        }

    }

    // Prepares the polling timer and task once.
    private void initChildFragment() {
        // The guard stops a recreated view from making a second timer while polling is already
        // active.
        if (isPollingActive()) {
            return;
        }
        setState(1);
        setActive(true);
        setTargetId(this.getClass().getSimpleName());
        createTimer();
        setPollTask(new TvRecommendRootFragment.RecommendRefreshTask());
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /**
     * Flags 0 and 2 refresh categories and flag 1 cancels the attention load, all only on
     * RecommendFragment. Flags 4 and 5 hide RecommendFragment2. Any other flag, or a child of the
     * other type, does nothing.
     */
    public void dispatchAction(int flags) {
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.recommend_container);
        if (fragment == null) {
            return;
        }
        switch (flags) {
            case 0:
                if (fragment instanceof RecommendFragment) {
                    RecommendFragment fr = (RecommendFragment) fragment;
                    fr.refreshCategory();
                }
                break;
            case 4:
            case 5:
                if (fragment instanceof RecommendFragment2) {
                    RecommendFragment2 recommendFragment2 = (RecommendFragment2) fragment;
                    recommendFragment2.onHidden();
                }
                break;
            case 1:
                if (fragment instanceof RecommendFragment) {
                    RecommendFragment fr = (RecommendFragment) fragment;
                    fr.cancelAttentionLoad();
                }
                break;
            case 2:
                if (fragment instanceof RecommendFragment) {
                    RecommendFragment fr = (RecommendFragment) fragment;
                    fr.refreshCategory();
                }
                break;
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
        // Pending flags are cleared before the reload, so each set of flags triggers at most one
        // reload. Polling restarts whether or not the fragment is visible.
        if (hasActionFlags()) {
            clearActionFlags();
            refreshChildFragment();
        }
        resumePolling();
    }

    @Override
    public void onResumeFragment() {
        // Forwards the resume call to whichever of the two child types is shown; any other child
        // is ignored.
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.recommend_container);
        if (fragment == null) {
            return;
        }
        if (fragment instanceof RecommendFragment) {
            ((RecommendFragment) fragment).onResumeFragment();
            return;
        } else if (fragment instanceof RecommendFragment2) {
            ((RecommendFragment2) fragment).onResumeFragment();
            return;
        }
    }

    /**
     * RecommendFragment reloads and RecommendFragment2 gets onDataChanged; the two types are
     * refreshed through different methods.
     */
    private void refreshChildFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.recommend_container);
        if (fragment == null) {
            return;
        }
        if (fragment instanceof RecommendFragment) {
            ((RecommendFragment) fragment).reload();
        } else if (fragment instanceof RecommendFragment2) {
            ((RecommendFragment2) fragment).onDataChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        // Without an activity or while detached, only the flag is kept; polling, the child
        // fragment and super are left alone.
        if (getActivity() == null) return;
        if (isDetached()) {
            return;
        }
        if (userVisible) {
            // Polling is restarted only if initChildFragment has already activated it, so a hint
            // that arrives before the view exists does not start a timer.
            if (isPollingActive()) {
                resumePolling();
            }
            if (hasActionFlags()) {
                clearActionFlags();
                refreshChildFragment();
            }
            // Each time the fragment becomes visible, a new retry loop starts that turns scrolling
            // off until the child's listener attaches.
            scheduleRefresh();
        } else {
            cancelPolling();
            resumeChildFragment();
        }
        super.setUserVisibleHint(isVisibleToUser);

        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.recommend_container);
        // After super, the same visibility hint is passed down to the shown child, but only if it
        // is one of the two known types.
        if (fragment instanceof RecommendFragment || fragment instanceof RecommendFragment2) {
            fragment.setUserVisibleHint(userVisible);
        }
    }
}
