/*
 * Shows a drama/anime genre spinner and puts an ArticleListFragment for the chosen genre into the
 * article container, saving the choice in preferences. onAttach must run before onCreateView,
 * because the spinner adapter is built on the saved host activity. onCreateView sets up
 * BaseFragment polling once, and its task reports the selected spinner position to analytics.
 * Pending action flags rebuild the list when the fragment is visible, in onStart,
 * setUserVisibleHint or onLeave. onResumeFragment asks the host activity for page 1 of the
 * selected device's articles.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zennolor.dokodemodiga.R;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.article.ArticleListRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;

import java.util.TimerTask;

public class TvRecordArticleFragment extends BaseFragment implements View.OnClickListener {
    private Spinner genreSpinner = null;
    /**
     * Assigned in onAttach and used as the adapter's context in onCreateView.
     */
    private Activity hostActivity = null;
    private ArrayAdapter<String> genreAdapter;
    private boolean userVisible = false;
    /**
     * Guards onStart and setUserVisibleHint from reading genreSpinner before onCreateView has
     * created it.
     */
    private boolean viewCreated = false;

    /**
     * Stays null unless the host activity implements the interface, and is cleared again in
     * onDetach.
     */
    private ArticleListener articleListener = null;

    public interface ArticleListener {
        void onArticlesRequested(String devId, int pageNumber, String keyword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not resolved against
        // a container.
        View view = inflater.inflate(R.layout.fragment_tv_record_article, null);

        genreAdapter = new ArrayAdapter<String>(hostActivity, R.layout.layout_sort_spinner_item);
        genreAdapter.add(getString(R.string.article_drama_news));
        genreAdapter.add(getString(R.string.article_anime_news));
        genreAdapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);
        genreSpinner = (Spinner) view.findViewById(R.id.article_genre_spinner);
        genreSpinner.setAdapter(genreAdapter);
        // Starting non-focusable means the selection event from the setSelection call below does
        // not replace the list, restart polling or save a genre.
        genreSpinner.setFocusable(false);
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event only makes the spinner focusable.
                if (!genreSpinner.isFocusable()) {
                    genreSpinner.setFocusable(true);
                } else {
                    // Position 0 maps to DRAMA and any other position maps to ANIME, the same
                    // mapping used in onStart, setUserVisibleHint and onLeave.
                    ArticleListRequest.ArticleGenre genre = position == 0 ?
                            ArticleListRequest.ArticleGenre.DRAMA : ArticleListRequest.ArticleGenre.ANIME;
                    showArticleList(genre);

                    if (isPollingActive()) {
                        resumePolling();
                    }
                    // The genre is saved only after a real user selection, so the saved value is
                    // only overwritten by a selection the user made.
                    AppPreferences.setArticleGenre(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        genreSpinner.setSelection(AppPreferences.getArticleGenre());

        view.findViewById(R.id.article_genre_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the surrounding view opens the spinner's dropdown as if the spinner
                // itself were tapped.
                genreSpinner.performClick();
            }
        });

        viewCreated = true;
        registerAction(262144);
        initArticleFragment();

        // Polling starts at creation only if the fragment is already marked visible.
        if (getUserVisibleHint()) {
            schedulePolling();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        articleListener = null;
        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (userVisible && viewCreated && hasActionFlags()) {
            clearActionFlags();
            // The list is rebuilt from the spinner's current position rather than from
            // preferences, because the two can differ before any user selection.
            ArticleListRequest.ArticleGenre genre = genreSpinner.getSelectedItemPosition() == 0 ?
                    ArticleListRequest.ArticleGenre.DRAMA : ArticleListRequest.ArticleGenre.ANIME;
            showArticleList(genre);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        // Activities that don't implement the interface leave articleListener null.
        if (activity instanceof ArticleListener) {
            articleListener = (ArticleListener) activity;
        }
    }

    /**
     * Each call builds a new list fragment and replaces the container through the fragment manager
     * that holds this fragment, not a child manager.
     */
    private void showArticleList(ArticleListRequest.ArticleGenre genre) {
        ArticleListFragment articleListFragment = ArticleListFragment.newInstance(genre);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.article_container, articleListFragment);
        transaction.commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        // viewCreated must be checked because this callback can arrive before onCreateView.
        if (userVisible && viewCreated && hasActionFlags()) {
            clearActionFlags();
            ArticleListRequest.ArticleGenre genre = genreSpinner.getSelectedItemPosition() == 0 ?
                    ArticleListRequest.ArticleGenre.DRAMA : ArticleListRequest.ArticleGenre.ANIME;
            showArticleList(genre);
        }
        if (userVisible) {
            if (isPollingActive()) {
                resumePolling();
            }
        } else {
            cancelPolling();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void resumePolling() {
        // The task is rebuilt because a java.util.TimerTask cannot be scheduled twice.
        cancelPolling();
        setSent(false);
        setPollTask(new TvRecordArticleFragment.RecordRefreshTask());
        schedulePolling();
    }

    @Override
    public void onResumeFragment() {
        // With no selected device the id stays empty. The request is always for page 1 with an
        // empty keyword.
        String deviceId = "";
        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
        if (deviceSettings != null) {
            deviceId = deviceSettings.dlnaDevice.getDeviceId();
        }
        articleListener.onArticlesRequested(deviceId, 1, "");
    }

    /**
     * Reloads the article list if an action is pending, then restarts polling.
     */
    @Override
    public void onLeave() {
        super.onLeave();
        // The list is rebuilt only while visible, but polling is restarted in every case.
        if (userVisible) {
            if (hasActionFlags()) {
                clearActionFlags();
                ArticleListRequest.ArticleGenre genre = genreSpinner.getSelectedItemPosition() == 0 ?
                        ArticleListRequest.ArticleGenre.DRAMA : ArticleListRequest.ArticleGenre.ANIME;
                showArticleList(genre);
            }
        }
        resumePolling();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
        }
    }

    private void initArticleFragment() {
        // The guard skips setup when polling is already active, so onCreateView running again
        // creates no second timer.
        if (isPollingActive()) {
            return;
        }
        setState(1);
        setActive(true);
        setTargetId(this.getClass().getSimpleName());
        createTimer();
        setPollTask(new TvRecordArticleFragment.RecordRefreshTask());
    }

    private class RecordRefreshTask extends TimerTask {
        @Override
        public void run() {
            if (isPollingPending()) {
                // Reports the raw spinner position: 0 for drama and 1 for anime.
                int index = genreSpinner.getSelectedItemPosition();
                AnalyticsTracker.getInstance().trackNewsType(index);
                setSent(true);
            }
        }
    }

}
