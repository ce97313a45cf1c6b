/*
 * Shows the tabbed per-device function screen when the last footer function is 1, or a full-page
 * unsupported or over-limit message in its place. onCreateView picks the page: a remote-paired or
 * missing selected device gets the unsupported page and secondary polling only, an unusable device
 * gets the exceed page, and any other device gets a tab pager whose tabs depend on the paused
 * state and the device's service configuration. The supported and viewCreated flags set there
 * decide later how setUserVisibleHint behaves. Page changes save the current tab per device and
 * centre it in the tab strip, and actions, data changes, polling and lifecycle calls are forwarded
 * to child fragments held by pagerAdapter.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.ui.utility.CustomRecyclerView;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class MainTabFragment extends TabBaseFragment implements CustomRecyclerView.ScrollStateListener
 {

	/**
	 * Set only in onCreateView when the footer function is 1; while false, setUserVisibleHint
	 * takes the secondary-polling branch instead of forwarding to a tab.
	 */
	boolean				supported		= false;
	/**
	 * Copied from the selected device's isUsable(); false leads to the exceed page.
	 */
	boolean				withinLimit		= false;
	
	private FrameLayout	unsupportedFrame	= null;
	private LinearLayout	unsupportedLayout	= null;
	private ImageView	unsupportedImage	= null;
	private TextView	unsupportedMessage	= null;
	
	private TextView attractivenessText	= null;
	private TextView cloudDigaText		= null;
	private TextView detailText			= null;
	
	/**
	 * True once any of the three pages has been built and false again after onDestroyView;
	 * setUserVisibleHint schedules a reload while it is false.
	 */
	private	boolean	viewCreated	 = false;
	/**
	 * Kept in a field so the anonymous listener can remove itself after its first callback.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	// 表示中のtab中心位置を取得する
	private int getCurrentTabCenterOffset() {
		// 指定tabまでの幅を足していく
		int tabWidthSum = 0;
		// Returns the scroll x that puts the current tab's centre at the screen centre, assuming
		// the strip starts at the screen's left edge. For example, with tabs 100, 120 and 140 px
		// wide, tab 2 current and a 720 px screen, it returns 220 - 360 + 70 = -70. Tab widths are
		// 0 before layout, so onCreateView waits for a global layout before calling it.
		int tabPos = tabHost.getCurrentTab();
		for (int i = 0; i < tabPos; i++) {
			tabWidthSum += tabWidget.getChildTabViewAt(i).getWidth();
		}
		// 画面の中心座標
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		int centerX = displaySize.x/2;
		// 指定tab幅
		int tabWidth = tabWidget.getChildTabViewAt(tabPos).getWidth();
		// 指定tabより手前の幅から画面サイズの１／２を引き、指定tabの中心位置を加算する
		return tabWidthSum - centerX + tabWidth/2;
	}
	/*
	 * 未サポート画面の表示
	 */
	private void initUnsupportedView(View rootView) {
		unsupportedFrame = (FrameLayout) rootView.findViewById(R.id.unsupported_function);
        unsupportedImage = (ImageView) rootView.findViewById(R.id.unsupported_function_image);
        unsupportedImage.setImageDrawable( ResourcesCompat.getDrawable(getResources() , R.drawable.icn_appeal_tv, null ) );
        unsupportedImage.setVisibility(View.VISIBLE);
        unsupportedMessage = (TextView) rootView.findViewById(R.id.unsupported_function_message);
		// The unsupported page shows the image and the inner layout and hides the plain message;
		// the exceed page uses only the message.
		unsupportedMessage.setVisibility(View.GONE);
		unsupportedLayout = (LinearLayout) rootView.findViewById(R.id.unsupported_function_layout);
		unsupportedLayout.setVisibility(View.VISIBLE);
		attractivenessText = (TextView) rootView.findViewById(R.id.function_attractiveness);
		attractivenessText.setText(getText(R.string.function_unsupported_message_tv));
		cloudDigaText = (TextView) rootView.findViewById(R.id.if_home_cloud_diga);
		cloudDigaText.setText(getText(R.string.if_home_cloud_diga_rokuga));
		detailText = (TextView) rootView.findViewById(R.id.detail);

		// Opens the support URL with an ACTION_VIEW intent, which lets the system choose a handler
		// such as a browser.
		detailText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse( UrlConstants.getDiga6SupportUrl() );
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getActivity().startActivity(intent);
			}
		});

        unsupportedFrame.setVisibility(View.VISIBLE);
	}

	/*
	 * 上限超過画面の表示
	 */
	private void initExceedView(View rootView) {
		// Leaves the image and the inner layout at their layout defaults and only fills the
		// message with HTML text.
		unsupportedFrame = (FrameLayout) rootView.findViewById(R.id.unsupported_function);
		unsupportedMessage = (TextView) rootView.findViewById(R.id.unsupported_function_message);
		setHtmlText(unsupportedMessage, R.string.function_exceed_message);
		unsupportedFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * メインメニューの表示変更を行う。
	 */
	private void updateMainMenuVisibility() {
		// Does nothing outside MainActivity. The header shows device select and search and hides
		// back, title, crawling and submenu.
		if (getActivity() instanceof MainActivity) {
			listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, false);
			listener.setElementVisible(ViewElement.VIEW_MAIN_TITLE_ELEMENT, false);
			listener.setElementVisible(ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, true);
			listener.setElementVisible(ViewElement.VIEW_MAIN_SEARCH_ELEMENT, true);
			listener.setElementVisible(ViewElement.VIEW_MAIN_CRAWLING_ELEMENT, false);
			listener.setElementVisible(ViewElement.VIEW_MAIN_SUBMENU_ELEMENT, false);
			// Cast is enabled only if a renderer device is configured and its DLNA device has the
			// MC_DMRS capability.
			DeviceSettings configured = DeviceHistory.getRendererDevice();
			boolean enabled = false;
			if (configured != null) {
				if (configured.dlnaDevice.hasCapability("MC_DMRS")) {
					enabled = true;
				}
			}
			// The cast element is hidden on the export list page whatever the renderer supports.
			if (pagerAdapter != null && pagerAdapter.getItem( pager.getCurrentItem() ) != null && pagerAdapter.getItem( pager.getCurrentItem() ) instanceof DownloadContentsFragment) {
				listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
			} else {
				listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, enabled);
			}
		}
	}

	@Override
	public void onActionSelected(ActionType actinoType) {
		// Only the delete action is forwarded, and only when the current tab holds a
		// ReclistFragment. The tabHost index is used as the pagerAdapter position.
		if(getActivity() instanceof MainActivity && actinoType == ActionType.ACTION_TYPE_DELETE){
			// 現在表示中のタブがRecListFragmentのときは、
			// タブ表示中のFragmentに操作内容を通知する
			int position = tabHost.getCurrentTab();
			if (pagerAdapter.getItem(position) instanceof ReclistFragment) {
				((ReclistFragment)pagerAdapter.getItem(position)).onActionSelected(ActionType.ACTION_TYPE_DELETE);
			}
		}
	}

	public void dispatchDataChanged(ContentInfo content) {
		if (pagerAdapter != null) {
			// Sends the change to every attached child. ReclistFragment gets onRecordEvent,
			// DramaListFragment gets onChannelChanged, and other types ignore it.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				android.support.v4.app.Fragment fragment = pagerAdapter.getItem(i);
				if ( fragment != null && !fragment.isDetached() ) {
					if ( fragment instanceof ReclistFragment ) {
						((ReclistFragment)fragment).onRecordEvent(content);
					}
					else if  ( fragment instanceof DramaListFragment ) {
						((DramaListFragment)fragment).onChannelChanged(content);
					}
				}
			}
		}
	}

	public void dispatchToFragment( String recordId, Class< ? > target ) {
		// The target is matched by simple class name. Only the first attached ReclistFragment or
		// DramaListFragment receives the record id, and any other target class is ignored.
		String targetClassName = target.getSimpleName();
		if (RecordSummaryDetailFragment.class.getSimpleName().equals(targetClassName)) {
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				android.support.v4.app.Fragment fragment = pagerAdapter.getItem(i);
				if ( fragment != null && !fragment.isDetached() && fragment instanceof ReclistFragment) {
					((ReclistFragment)fragment).onSummaryRecordReady( recordId );
					break;
				}
			}
		}
		else if (DramaSummaryFragment.class.getSimpleName().equals(targetClassName)) {
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				android.support.v4.app.Fragment fragment = pagerAdapter.getItem(i);
				if ( fragment != null && !fragment.isDetached() && fragment instanceof DramaListFragment) {
					((DramaListFragment)fragment).markViewed( recordId );
					break;
				}
			}
		}
	}

	@Override
	public void onStateChanged(boolean atTheLeft) {
		// The pager can be swiped only while the child's scrolling content reports it is at its
		// left edge.
		pager.setSwipeable(atTheLeft);
	}
	
	@Override
	public void onPageChanged() {
		listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
		listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);

		DeviceSettings configured = DeviceHistory.getRendererDevice();
		boolean enabled = false;
		if (configured != null) {
			if (configured.dlnaDevice.hasCapability("MC_DMRS")) {
				enabled = true;
			}
		}
		// Same cast rule as updateMainMenuVisibility, with no null check on pagerAdapter.
		if (pagerAdapter.getItem( pager.getCurrentItem() )  instanceof DownloadContentsFragment) {
			listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, false);
		} else {
			listener.setElementVisible(ViewElement.VIEW_MAIN_CAST_ELEMENT, enabled);
		}
		
		//Save last function ui is used , when user change between devices , the last function should be selected
		DeviceSettings detectedDevice = DeviceHistory.getSelectedDevice();
		ForDigaApplication appInstance = ForDigaApplication.getInstance();
		// Stores the tab index under the selected device and the paused flag. onCreateView and
		// setUserVisibleHint read it back to restore the tab.
		AppPreferences.setLastRecordFunction(tabHost.getCurrentTab() , detectedDevice.getDeviceIdentifier() , appInstance.isPaused());
		
		//Scroll the tab list so that the current tab is centered
		int scrollPos = getCurrentTabCenterOffset();
		// Centres the newly selected tab in the horizontal tab strip.
		tabScroll.smoothScrollTo(scrollPos, 0);
	}

	public void dispatchAction(int Action) {
		android.support.v4.app.Fragment fragment = pagerAdapter.getItem( pager.getCurrentItem() );
		// Only TvRecommendRootFragment handles these actions; on any other tab the call has no
		// effect.
		if ( fragment != null && fragment instanceof TvRecommendRootFragment ) {
			((TvRecommendRootFragment)fragment).dispatchAction( Action );
		}
	}

	@Override
	public void onLeave() {
		super.onLeave();
		if (pagerAdapter != null) {
			// Each tab fragment is cast to BaseFragment, so every fragment added in onCreateView
			// must extend it.
			BaseFragment current = (BaseFragment) pagerAdapter.getItem( pager.getCurrentItem() );
			current.onLeave();
		}
	}

	public void setSwipeable(boolean canSwipe) {
		if (pager != null) {
			pager.setSwipeable(canSwipe);
		}
	}

	@Override
	public void onResumeFragment()
	{
		BaseFragment currentFragment = (BaseFragment) pagerAdapter.getItem( pager.getCurrentItem() );
		currentFragment.onResumeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With any footer function other than 1, this base view is returned unchanged: no tabs are
		// set and viewCreated stays false.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		final ForDigaApplication mAppInstance = ForDigaApplication.getInstance();
		final boolean paused = mAppInstance.isPaused();

		if (AppPreferences.getLastFooterFunction() == 1) {
			DeviceSettings detectedDevice = DeviceHistory.getSelectedDevice();

			if (detectedDevice != null) {
				//未サポートページの周知
				if(detectedDevice.isRemotePairing()) {
					this.supported = false;
				} else {
					this.supported = true;
				}
			} else {
				this.supported = false;
			}
			
			// A remote-paired device gets the unsupported page. With no selected device, supported
			// is set to false and the unsupported page is shown too.
			if (supported == false) {
				// 未サポートページの表示
				View view = inflater.inflate(R.layout.layout_main_unsupport_message, null);
				initUnsupportedView(view);
				viewCreated = true;
				// 未サポートの際はセカンダリポーリングのみ実施
				startSecondaryPolling( getString(R.string.function_title_tv_record) );
				// Polling is scheduled now only if the fragment is already visible; otherwise
				// setUserVisibleHint resumes it later.
				this.setSilentMode(true);
				if (getUserVisibleHint()) {
					this.schedulePolling();
				}
				return view;
			}
			
			// detectedDevice is non-null here, because a null device forced supported to false and
			// returned above.
			withinLimit = detectedDevice.isUsable();
			if (withinLimit == false) {
				// 上限超過ページの表示
				View view    = inflater.inflate(R.layout.layout_main_unsupport_message, null);
				initExceedView(view);
				viewCreated  = true;
				return view;
			}
			// When not paused the tab order is record list, favourites, recommend, news, drama (if
			// hdEnabled), watch later, play history, then export list. When paused only watch
			// later and export list remain. Tab indices therefore shift with paused and hdEnabled,
			// and the saved tab is read with the paused flag.
			ArrayList<TabInfo> tabList = new ArrayList<TabInfo>();
			ReclistFragment rectList = null;
			
			//Generate to check which tab should be visible for paired device.
			ServiceConfig serviceConfigurations = mAppInstance.getDeviceDetails(detectedDevice.getDeviceIdentifier());
			// While paused, only the watch later tab and the export list tab are added
			if (!paused)
			{
				rectList = ReclistFragment.newInstance(detectedDevice.getDeviceIdentifier());
				tabList.add(new TabInfo(rectList, getString(R.string.menu_recordlist)));
				FavoriteWordRegistrationFragment favoriteFragment = new FavoriteWordRegistrationFragment();
				tabList.add(new TabInfo(favoriteFragment, getString(R.string.favorite)));
				TvRecommendRootFragment recommendFragment = new TvRecommendRootFragment();
				tabList.add(new TabInfo(recommendFragment, getString(R.string.menu_recommend)));
				TvRecordArticleFragment recordArticleFragment = new TvRecordArticleFragment();
				tabList.add(new TabInfo(recordArticleFragment, getString(R.string.menu_news)));
				if (serviceConfigurations.hdEnabled) {
					DramaListFragment dramaListFragment = DramaListFragment.newInstance( detectedDevice.getDeviceIdentifier() );
					tabList.add( new TabInfo( dramaListFragment, getString(R.string.menu_drama_series) ) );
				}
			}
			WatchLaterFragment watchLaterFragment = WatchLaterFragment.newInstance(!paused, detectedDevice.getDeviceIdentifier());
			tabList.add(new TabInfo(watchLaterFragment, getString(R.string.menu_watchlater)));
			if (!paused)
			{
				PlayHistoryFragment playHistoryFragment = PlayHistoryFragment.newInstance(detectedDevice.getDeviceIdentifier());
				tabList.add(new TabInfo(playHistoryFragment, getString(R.string.play_history_list)));
			}
			// The export list tab is added if the service is either enabled or active, whether or
			// not the app is paused.
			if (serviceConfigurations.enabled || serviceConfigurations.active) {
				DownloadContentsFragment downloadContentsFragment = DownloadContentsFragment.newInstance(!paused, detectedDevice.getDeviceIdentifier());
				tabList.add(new TabInfo(downloadContentsFragment, getString(R.string.menu_exportlist)));
			}

			// layout(tab追加)した後にscrollする
			globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					int scrollPos = getCurrentTabCenterOffset();
					tabScroll.smoothScrollTo(scrollPos, 0);
					// Removing the listener keeps later layout passes from pulling the strip back
					// to the centred tab.
					tabScroll.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
				}
			};
			tabScroll.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

			setTabs( tabList );

			//Load tab position according to record device function
			int functionNum = AppPreferences.getLastRecordFunction(mAppInstance.isPaused());
			//Record device is last used
			if (detectedDevice.getDeviceIdentifier().equals(AppPreferences.getLastRecordDeviceId()))
				tabHost.setCurrentTab(functionNum);
			//Record device is not last used
			else
				tabHost.setCurrentTab(0);
			
			// A limit of count - 1 keeps every page alive in the pager; for example, 8 tabs give a
			// limit of 7.
			pager.setOffscreenPageLimit( pagerAdapter.getCount() - 1 );

			viewCreated = true;
			return rootView;
		}
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Polling is reset when the fragment leaves its activity.
		resetPolling();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The menu is updated only on the footer function 1 screen, and only when it is visible to
		// the user.
		if (AppPreferences.getLastFooterFunction() != 1) return;
		if (getUserVisibleHint()) {
			updateMainMenuVisibility();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Tab 0 is the default when the selected device is not the last used one.
		int tabType = 0;
		if (supported && viewCreated && pagerAdapter != null) {
			DeviceSettings mDevice = DeviceHistory.getSelectedDevice();
			if (mDevice != null) {
				//Set to last used function when re tap from another module (if view was last tapped on the same device with last used device)
				if (mDevice.getDeviceIdentifier().equals(AppPreferences.getLastRecordDeviceId()))
					tabType = AppPreferences.getLastRecordFunction( ForDigaApplication.getInstance().isPaused() );
			}
			// The hint goes to the tab at the saved index, which need not be the pager's current
			// item.
			pagerAdapter.getItem(tabType).setUserVisibleHint(isVisibleToUser);
		} else {
			if (isSecondaryMode()) {
				// On the unsupported page, polling resumes only when the page becomes visible and
				// polling is active; any other case cancels it.
				if (isVisibleToUser && isPollingActive() ) {
					resumePolling();
				}
				else {
					cancelPolling();
				}
			}
		}
		// Visible without a built view: MainActivity reloads the function 100 ms later, and the
		// method returns before super, so the hint is not recorded yet.
		if (isVisibleToUser && viewCreated == false) {
			final Activity activity = getActivity();
			if (activity instanceof MainActivity) {
				Handler handler = new Handler();
				handler.postDelayed( new Runnable() {
					@Override
					public void run() {
						// The captured activity is used only if the fragment still has an activity
						// and is not detached when the delayed task runs.
						if (getActivity() != null && !isDetached()) {
							((MainActivity)activity).reloadCurrentFunction();
						}
					}
				} , 100);
				return;
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
		// Once visible with a view, the header is refreshed and onLeave runs, which also calls
		// onLeave on the current tab.
		if (isVisibleToUser && viewCreated) {
			updateMainMenuVisibility();
			onLeave();
		}
	}

	@Override
	public void cancelPolling() {
		// Also cancels polling in the current tab's fragment when tabs exist.
		super.cancelPolling();
		if (pagerAdapter != null) {
			BaseFragment currentFragment = (BaseFragment) pagerAdapter.getItem( pager.getCurrentItem() );
			currentFragment.cancelPolling();
		}
	}

	public void resetToFirstTab() {
		ForDigaApplication instance = ForDigaApplication.getInstance();
		// Does nothing while paused; otherwise it selects tab 0 and saves 0 as the last function
		// for the selected device.
		if (instance.isPaused()) return;
		tabHost.setCurrentTab(0);
		AppPreferences.setLastRecordFunction(0, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), instance.isPaused());
	}

	public void onPlayCurrent() {
		if (pagerAdapter != null) {
			BaseFragment fragment = (BaseFragment) pagerAdapter.getItem( pager.getCurrentItem() );
			if (fragment != null) {
				// Only two tab types react: the favourites tab gets notifyAction(6, true) and the
				// record list switches to dialog mode.
				if (fragment instanceof FavoriteWordRegistrationFragment) {
					fragment.notifyAction(6 , true);
				}
				else if (fragment instanceof ReclistFragment) {
					ReclistFragment currentFragment = (ReclistFragment) fragment;
					currentFragment.setDialogMode(true);
				}
			}
		}

	}

}
