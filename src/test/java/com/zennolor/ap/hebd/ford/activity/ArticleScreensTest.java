/*
 * Drives the news page through the main screen: a recorder is paired, selected and given
 * capabilities, a fresh MainActivity is built, and the tab whose view carries the news label is
 * tapped. The tests then read the titles of the article list's rows, change the genre spinner,
 * build the screen again to see that the genre is kept, and open an article's detail. In the
 * detail they scroll its rows, report the web view's page as finished, and look for the text that
 * appears at the article's end.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cloud.CloudServer;

/** The articles (part 9) in the recordings tab's news page: the list of the chosen genre, kept, and an article's detail. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {

    /**
     * Depth-first search over a manager and the child managers of its added fragments. It returns
     * the first fragment of the type, and an outer match wins over one nested inside it.
     */
    private static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            // A fragment that isn't added is not searched into, so inner stays null for it.
            Fragment inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (type.isInstance(fragment) || inner != null) {
                // For example, when a MainTabFragment holds an ArticleListFragment and the type
                // asked for is the list, the outer fails isInstance and the inner list is
                // returned.
                return type.isInstance(fragment) ? fragment : inner;
            }
        }
        return null;
    }

    /** Starts the main screen afresh and taps the recordings tab's news page. */
    private static MainActivity newsPage() throws Exception {
        // setup() takes the activity through create, start and resume, so its fragments exist for
        // the search below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = SettingJobsTest.await(() -> find(activity.getSupportFragmentManager(), MainTabFragment.class))
                .getView().findViewById(android.R.id.tabhost);
        // Every tab view is checked against the news label. There is no break, so if several tabs
        // matched, each of them would be clicked in turn.
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            tabs.getTabWidget().getChildTabViewAt(i).findViewsWithText(found, activity.getString(R.string.menu_news), View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                tabs.getTabWidget().getChildTabViewAt(i).performClick();
            }
        }
        return activity;
    }

    /** Logged in with a paired recorder selected, the main screen's news page. */
    private static MainActivity newsPageOfAPairedRecorder() throws Exception {
        CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        DeviceSettings recorder = SettingJobsTest.pairedRecorder();
        // The capability JSON sets every flag true, so that no capability is missing for the
        // screen.
        recorder.setDeviceCapabilityJson("{\"enabled\":true,\"active\":true,\"recordable\":true,\"playable\":true,\"downloadable\":true}");
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
        AppPreferences.setLastFooterFunction(1);
        return newsPage();
    }

    /** The titles that the shown list's rows show, or null while it shows none. */
    private static String shownTitles(MainActivity activity) {
        // Returns null when no list fragment has been added yet.
        Fragment list = find(activity.getSupportFragmentManager(), ArticleListFragment.class);
        RecyclerView rows = list == null ? null : list.getView().findViewById(R.id.articleList);
        StringBuilder texts = new StringBuilder();
        // Only the rows currently laid out as children are read. Two rows give "A;B;".
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            texts.append(((TextView) rows.getChildAt(i).findViewById(R.id.articleTitle)).getText()).append(';');
        }
        // An empty list maps to null, the same value as when there is no list at all.
        return texts.length() > 0 ? texts.toString() : null;
    }

    private static String titles(MainActivity activity) throws Exception {
        return SettingJobsTest.await(() -> shownTitles(activity));
    }

    @Test
    public void theNewsPageListsTheChosenGenresArticlesKeepsTheGenreAndATapShowsTheArticle() throws Exception {
        MainActivity activity = newsPageOfAPairedRecorder();
        assertEquals("Three dramas to watch this winter;The cast of Evening drama looks back;", titles(activity));

        ((Spinner) activity.findViewById(R.id.article_genre_spinner)).setSelection(1);
        // String.valueOf turns a missing list into "null". The lambda returns null until the rows
        // start with the new genre's title, so the old genre's rows are not taken.
        assertEquals("The anime of the season;", SettingJobsTest.await(() -> String.valueOf(shownTitles(activity)).startsWith("The anime") ? shownTitles(activity) : null));

        // A second, new activity must show the anime list again, which proves the chosen genre was
        // kept beyond the first screen.
        MainActivity again = newsPage();
        assertEquals("The anime of the season;", titles(again));
        MusicJobsTest.tap(again.getWindow().getDecorView(), "The anime of the season");
        View detail = SettingJobsTest.await(() -> again.getSupportFragmentManager().findFragmentByTag("articleDetail")).getView();
        assertEquals(again.getString(R.string.article_anime_news), ((TextView) detail.findViewById(R.id.header_title_text)).getText().toString());
        assertEquals("20261128", SettingJobsTest.await(() -> MusicJobsTest.text(detail, "20261128")).getText().toString());
        ((RecyclerView) detail.findViewById(R.id.articleDetailView)).scrollToPosition(1);  // the user scrolls to the article's body
        assertEquals("Channel 5", SettingJobsTest.await(() -> MusicJobsTest.text(detail, "Channel 5")).getText().toString());
        WebView body = detail.findViewById(R.id.articleDetail);
        assertEquals("A guide to the anime that start this season.", shadowOf(body).getLastLoadDataWithBaseURL().data);
        shadowOf(body).getWebViewClient().onPageFinished(body, null);  // the page loaded, as the phone's web view reports it
        RecyclerView rows = detail.findViewById(R.id.articleDetailView);
        // The scroll runs on each call of the lambda, and the item count is read anew each time,
        // so rows added after the page finished are reached too.
        assertNotNull(SettingJobsTest.await(() -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);  // the user scrolls to the article's end
            return MusicJobsTest.text(detail, "Broadcast schedule");
        }));
    }

    /**
     * Same path through the detail, but for an article whose keywords are expected once the page
     * is reported loaded. The web view is awaited because it exists only after the scroll brings
     * the body row into view.
     */
    @Test
    public void anArticleWithKeywordsButNoLinksShowsItsKeywordsOnceItsPageHasLoaded() throws Exception {
        MainActivity activity = newsPageOfAPairedRecorder();
        MusicJobsTest.tap(activity.getWindow().getDecorView(), "The cast of Evening drama looks back");
        View detail = SettingJobsTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag("articleDetail")).getView();
        RecyclerView rows = detail.findViewById(R.id.articleDetailView);
        rows.scrollToPosition(1);  // the user scrolls to the article's body
        WebView body = SettingJobsTest.await(() -> detail.findViewById(R.id.articleDetail));
        shadowOf(body).getWebViewClient().onPageFinished(body, null);  // the page loaded, as the phone's web view reports it
        assertNotNull(SettingJobsTest.await(() -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);  // the user scrolls to the article's end
            return MusicJobsTest.text(detail, "drama");
        }));
    }
}
