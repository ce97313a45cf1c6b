/*
 * Base for a screen that shows fragments as pages of a swipeable ViewPager under a row of tabs.
 * onCreateView inflates the layout and finds the TabHost, tab widget and pager, so setTabs must be
 * called after it. setTabs adds one tab per entry, gives the pager an adapter over the same
 * entries and links the two both ways: choosing a tab moves the pager, and swiping to a page
 * selects its tab and calls onPageChanged. goBack works inside the current page's own child back
 * stack.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zennolor.ap.hebd.ford.ui.utility.SwipeSwitchableViewPager;
import com.zennolor.ap.hebd.ford.ui.utility.TabBadgeWidget;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class TabBaseFragment extends BaseFragment {

    /** Tab entry holding a fragment and its title */
    public class TabInfo {

        Fragment fragment = null;

        String title = null;

        /**
         * Constructor
         *
         * @param f a fragment displays each category contents
         * @param t title of the category
         */
        public TabInfo(Fragment f, String t) {
            fragment = f;
            title = t;
        }
    }

    /** ViewPager holding the tab contents */
    protected SwipeSwitchableViewPager pager = null;

    /** PageAdapter of ViewPager */
    protected FragmentPagerAdapter pagerAdapter = null;

    /** CustomTab View of top menu */
    protected HorizontalScrollView tabScroll = null;

    /** CustomTab View of top menu */
    protected TabHost tabHost = null;

    /** CustomTab View of top menu */
    protected TabWidget tabWidget = null;

    /** TabInfo list */
    private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * The given list becomes the adapter's source; each tab uses the entry's title both as its tag
     * and as the label of its badge indicator.
     */
    public void setTabs(ArrayList<TabInfo> fragments) {
        tabs = fragments;

        for (int i = 0; i < fragments.size(); i++) {
            TabHost.TabSpec spec = tabHost.newTabSpec(fragments.get(i).title);
            spec.setIndicator(new TabBadgeWidget(getActivity(), fragments.get(i).title));
            spec.setContent(R.id.content);
            tabHost.addTab(spec);
        }

        // Pages come from the child fragment manager, so the page fragments are children of this
        // fragment.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return tabs.get(position).fragment;
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

        };

        pager.setAdapter(pagerAdapter);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab index and page index are the same number, since tabs were added in list
                // order.
                pager.setCurrentItem(tabHost.getCurrentTab());
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabHost.setCurrentTab(position);
                onPageChanged();
            }
        });
    }

    /** Callback method for pageChange */
    public void onPageChanged() {
    }

    @Override
    public void onLeave(){
    }

    @Override
    public void goBack() {
        // The page at the current tab index must be a BaseFragment or the cast fails; when its
        // child back stack is empty nothing happens, and this fragment's own back stack is not
        // popped.
        BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(tabHost.getCurrentTab());
        if (fragment != null) {
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }
    }

    public void hideTabStrips() {
        // Sets the layout height of each tab indicator to 0, hiding the tab row while the tabs
        // stay in the TabHost.
        for(int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View fragmentBasetab = inflater.inflate(R.layout.fragment_basetab, null);

        tabScroll = (HorizontalScrollView) fragmentBasetab.findViewById(R.id.tab_scroll);
        tabHost = (TabHost) fragmentBasetab.findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before any tab is added, which setTabs does later.
        tabHost.setup();
        tabWidget = (TabWidget) fragmentBasetab.findViewById(android.R.id.tabs);

        pager = (SwipeSwitchableViewPager) fragmentBasetab.findViewById(R.id.pager);
        return fragmentBasetab;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
