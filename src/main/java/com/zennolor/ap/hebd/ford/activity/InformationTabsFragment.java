/*
 * Hosts two tabs, information and notice history. If the activity implements TabHostListener, it
 * is told when tabs become enabled on attach, when the tab view is destroyed, and when tabs are
 * disabled on detach.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * お知らせ用のタブ一覧画面
 */
public class InformationTabsFragment extends TabBaseFragment {
    /**
     * Callbacks the hosting activity can implement to follow this fragment's attach, view
     * destruction and detach.
     */
    public interface TabHostListener {
        void setTabsEnabled(boolean enabled);
        void onTabsDestroyed();
    }

    private InformationTabsFragment.TabHostListener host = null;

    /**
     * ctor
     */
    public InformationTabsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface leaves host null, and every later
        // callback is skipped.
        if( activity instanceof InformationTabsFragment.TabHostListener) {
            host = (InformationTabsFragment.TabHostListener)activity;
            host.setTabsEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Tabs appear in the order they are added, and new child fragments are made each time the
        // view is created.
        ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

        InformationFragment fragment = new InformationFragment();
        tabs.add(new TabInfo(fragment, getString(R.string.tab_information)));

        NoticeHistoryFragment noticeFragment = new NoticeHistoryFragment();
        tabs.add(new TabInfo(noticeFragment, getString(R.string.tab_notice)));

        setTabs(tabs);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyView comes before onDetach, so host is still set here.
        if(host != null) {
            host.onTabsDestroyed();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(host != null) {
            host.setTabsEnabled(false);
        }
        // Cleared so that the activity is not kept after detaching.
        host = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        showTitle(getString(R.string.setting_information));
        hideFooter();
        showBackKey();
    }

    @Override
    public void onStop() {
        super.onStop();
        showTitle(getString(R.string.function_title_setting));
        // Reverses onStart: restores the setting title and the footer, and hides the back key.
        showFooter();
        hideBackKey();
    }
}
