/*
 * Shows a device's program summaries as a paged list, filtered by a genre spinner, with
 * pull-to-refresh and a loading footer. load installs a scroll listener and calls reload, which
 * clears the list, swaps in a fresh BackgroundHandler and calls fetchPage for the first 50 rows.
 * Each fetchPage response appends StatusGroup rows to items, and UI updates go through
 * runOnUiThread. Reaching the end of the list requests the next page at loadedCount, and
 * requestedOffset stops the same offset being asked for twice. onCreateView must run before load
 * or reload, because both use the views and adapter it builds; polling with ReloadTask follows the
 * fragment's visibility.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.MatomeListingRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.data.status.StatusGroup;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.ap.hebd.ford.ui.utility.OkCancelDialog;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

public class DramaListFragment extends BaseFragment
{

	private ForDigaApplication application = null;
	private RequestManager dataManager = null;
	private TransactionMonitor store = null;
	/**
	 * Taken from the "DEVICEID16" argument in onCreateView, then replaced by whatever id load
	 * receives.
	 */
	private String deviceId = null;

	private LinearLayout emptyView = null;
	private RecyclerView recyclerView = null;
	private ProgramListAdapter adapter = null;
	private AlertDialog alertDialog = null;

	/**
	 * Backing list for the adapter: adapter positions 0 to size-1 are these groups, and position
	 * size is the footer. fetchPage builds each group from one ProgramInfo with an empty entries
	 * list.
	 */
	private ArrayList<StatusGroup> items = null;
	/**
	 * Set by the visibility hint and forced true by load; fetchPage callbacks and alerts are
	 * dropped while it is false.
	 */
	private boolean loaded = false;
	/**
	 * Makes the first load call reload the list even when its reload argument is false.
	 */
	private boolean firstLoad = true;
	/**
	 * Read by onChannelChanged to match playing content; reload clears it.
	 */
	private WeakReference<StatusInfo> selectedItemRef = new WeakReference<>(null);
	/**
	 * Stored by load and passed back into load on refresh; selecting the drama genre calls
	 * onGenreSelected only once this is false.
	 */
	private boolean initial = true;
	private FrameLayout loadingView = null;
	private AlertDialog pendingDialog = null;
	private OkCancelDialog progressHelper = null;
	private OkCancelDialog progressHelper2 = null;
	private final String sortKeyDate = "date";
	private final String sortKeyTitle = "title";
	private final String orderAsc = "asc";
	private final String orderDesc = "desc";
	private final String statusOk = "OK";
	private final String statusNg = "NG";
	/**
	 * Time of the last accepted row click, used by isClickAllowed for a 500 ms debounce.
	 */
	private long lastClickTime = 0L;
	/**
	 * Set at the end of onCreateView; onStart and setUserVisibleHint reload on pending action
	 * flags only after this.
	 */
	private boolean ready = false;
	private SwipeRefreshLayout swipeRefresh = null;

	/**
	 * Both callbacks are empty; load registers this listener and onDetach removes it.
	 */
	private TransactionMonitor.TransactionListener storeListener = new TransactionMonitor.TransactionListener()
	{
		@Override
		public void onTransactionCleared(String contentId)
		{
		}

		@Override
		public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionUpdate> updates)
		{
		}
	};

	private OnProgramActionListener callback = null;
	/**
	 * Queue that request posts run on; reload replaces it, onDetach stops it, and fetchPage does
	 * nothing while it is null.
	 */
	BackgroundHandler taskQueue = null;
	/**
	 * Handle of the last list request, cancelled by reload before a new one starts.
	 */
	private AsyncRequestTask currentRequest = null;
	/**
	 * Offset plus item count of the last successful page, e.g. offset 50 with 50 items gives 100,
	 * which becomes the next page's offset.
	 */
	private int loadedCount = 0;
	/**
	 * Offset most recently asked for by the scroll listener; it is compared with loadedCount so
	 * one offset is requested once.
	 */
	private int requestedOffset = 0;
	/**
	 * Total reported by the server; paging stops once loadedCount reaches it.
	 */
	private int totalCount = 0;
	private String sortField = MatomeListingRequest.sortByDate;
	private String sortOrder = MatomeListingRequest.sortDesc;
	private String genre = MatomeListingRequest.defaultGenre;

	/**
	 * Records the sort choice and posts one list request to taskQueue. Successful results are
	 * appended to items, so pages accumulate until reload clears the list.
	 */
	private void fetchPage(final String genre, final int limit, final int offset, final String sortField, final String sortOrder)
	{
		if (taskQueue == null)
		{
			return;
		}

		this.sortField = sortField;
		this.sortOrder = sortOrder;

		// Resetting on a first page lets the scroll listener request the following page, because
		// requestedOffset then differs from loadedCount.
		if (offset == 0)
		{
			requestedOffset = 0;
		}

		taskQueue.post(new Runnable()
		{
			public void run()
			{
				currentRequest = dataManager.requestDramaList(null, genre, limit, offset, deviceId, sortField, sortOrder, new RequestManager.ProgramListCallback()
				{
					@Override
					public void onListLoaded(
							int status,
							String next,
							String logoImgUrl,
							String debugCmd,
							int debugStatus,
							int totalItemCount,
							int itemCount,
							ArrayList<ProgramInfo> programs,
							ArrayList<Session> sessions)
					{
						// Late responses after detach, without an activity or while not loaded,
						// are ignored so they cannot touch the views.
						if (isDetached() || getActivity() == null || !isLoaded())
						{
							return;
						}

						// Only status 1 with debugStatus 0 counts as success; status 2 raises the
						// failure alert, and any other combination just hides the loading view and
						// footer.
						if (status == 1 && debugStatus == 0)
						{
							// ** Success case **
							totalCount = totalItemCount;
							loadedCount = offset + itemCount;

							// With zero items this branch skips the view refresh, leaving the
							// empty case to the totalItemCount check below.
							if (itemCount > 0)
							{
								for (int i = 0; i < programs.size(); i++)
								{
									StatusGroup item = new StatusGroup();
									item.owner = programs.get(i);
									item.entries = new ArrayList<>();

									items.add(item);
								}

								// Footer hides once everything is in, e.g. totalCount 120 and
								// loadedCount 120.
								if (totalCount == loadedCount)
								{
									adapter.setFooterVisible(false);
								}

								(getActivity()).runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Loading view is hidden and the list redrawn; the empty
										// view shows only when no rows exist at all.
										loadingView.setVisibility(View.INVISIBLE);
										adapter.notifyDataSetChanged();
										recyclerView.invalidate();

										if (items.size() == 0)
										{
											emptyView.setVisibility(View.VISIBLE);
											recyclerView.setVisibility(View.GONE);
										}
										else
										{
											emptyView.setVisibility(View.GONE);
											recyclerView.setVisibility(View.VISIBLE);
										}
									}
								});
							}

							// A server total of zero means there is nothing to list, so the empty
							// view replaces the list.
							if (totalItemCount == 0)
							{
								emptyView.setVisibility(View.VISIBLE);
								recyclerView.setVisibility(View.GONE);

								loadingView.setVisibility(View.INVISIBLE);

								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										adapter.setFooterVisible(false);
									}
								});
							}
						}
						else
						{
							if (status == 2)
							{
								// ** API Error case **
								showAlertSafely(null, getString(R.string.get_DramaData_list_failed));
							}

							loadingView.setVisibility(View.INVISIBLE);

							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									adapter.setFooterVisible(false);
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Polling task: when isPollingPending reports true, it sends a drama-series analytics event
	 * for the current genre and marks it sent. resumePolling clears that mark with a new task, so
	 * the event can be sent again after each resume.
	 */
	private class ReloadTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (isPollingPending())
			{
				AnalyticsTracker.getInstance().trackDramaSeries(genre);
				setSent(true);
			}
		}
	}

	/**
	 * Puts the screen into its loading state and discards the previous queue and request, so pages
	 * from an earlier genre or sort are not appended. It always starts at offset 0 with a page
	 * size of 50, whatever offset is passed.
	 */
	private void reload(String genre, int offset, String sortField, String sortOrder)
	{
		loadingView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		adapter.setFooterVisible(true);
		emptyView.setVisibility(View.INVISIBLE);

		if (taskQueue != null)
		{
			taskQueue.stop();
			taskQueue = null;
		}

		if (currentRequest != null)
		{
			currentRequest.requestCancel();
		}

		taskQueue = new BackgroundHandler(DramaListFragment.class.getSimpleName());

		// The list is emptied before the first fetch so new rows start at position 0.
		items.clear();
		adapter.notifyDataSetChanged();
		selectedItemRef.clear();

		int limit = 50;
		offset = 0;

		fetchPage(genre, limit, offset, sortField, sortOrder);
	}

	/**
	 * Shows at most one alert at a time: while alertDialog is set, later messages are dropped, and
	 * the OK button clears it. Newlines become <BR> because the builder takes HTML content.
	 */
	private void showAlert(String title, String message)
	{
		if (!isLoaded())
		{
			return;
		}

		if (alertDialog == null)
		{
			HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
			builder.setContent(title, message.replace("\n", "<BR>"));
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.ok), new Runnable()
			{
				@Override
				public void run()
				{
					alertDialog = null;
				}
			});
			alertDialog = (AlertDialog) builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Alerts show only while loaded and when AppPreferences.getLastFooterFunction() returns 1;
	 * otherwise they are dropped. Calls made off the main thread are moved onto the UI thread
	 * before showAlert runs.
	 */
	private void showAlertSafely(final String title, final String message)
	{
		if (isLoaded())
		{
			if (AppPreferences.getLastFooterFunction() != 1)
			{
				return;
			}

			if (!isMainThread())
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showAlert(title, message);
					}
				});
			}
			else
			{
				showAlert(title, message);
			}
		}
	}

	/**
	 * Maps spinner positions 0, 1 and 2 to genres; any other position leaves genre unchanged.
	 */
	private void selectGenre(int position)
	{
		String genre;

		if (position == 0)
		{
			genre = MatomeListingRequest.defaultGenre;
		}
		else if (position == 1)
		{
			genre = MatomeListingRequest.genreDrama;
		}
		else if (position == 2)
		{
			genre = MatomeListingRequest.genreAnime;
		}
		else
		{
			return;
		}

		this.genre = genre;
	}

	/**
	 * One row per StatusGroup plus one trailing footer whose progress view footerVisible switches
	 * between VISIBLE and GONE.
	 */
	private class ProgramListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private LayoutInflater inflater = null;
		/**
		 * Fixed at 1, so getItemCount is items.size() + 1 and the footer row always exists.
		 */
		private int footerCount = 1;
		private boolean footerVisible = false;
		private final int viewTypeItem = 1;
		private final int viewTypeFooter = 2;

		public ProgramListAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class FooterViewHolder extends RecyclerView.ViewHolder
		{
			public FrameLayout loadingView = null;

			public FooterViewHolder(View view)
			{
				super(view);

				loadingView = (FrameLayout) view.findViewById(R.id.program_loading);
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder
		{
			public LinearLayout container = null;
			public TextView titleText = null;
			public TextView serviceTypeText = null;
			public TextView serviceNumberText = null;
			public TextView startTimeText = null;
			public TextView countText = null;
			public TextView dramaCountText = null;
			public ImageView unviewedIcon = null;
			public ImageView folderIcon = null;

			public ItemViewHolder(View itemView)
			{
				super(itemView);

				container = (LinearLayout) itemView.findViewById(R.id.linearLayout);
				titleText = (TextView) itemView.findViewById(R.id.wal_text_title);
				serviceTypeText = (TextView) itemView.findViewById(R.id.serviceType);
				serviceNumberText = (TextView) itemView.findViewById(R.id.serviceNumber);
				startTimeText = (TextView) itemView.findViewById(R.id.startime);
				countText = (TextView) itemView.findViewById(R.id.count);
				dramaCountText = (TextView) itemView.findViewById(R.id.drama_count);
				unviewedIcon = (ImageView) itemView.findViewById(R.id.rec_unviewed_img);
				folderIcon = (ImageView) itemView.findViewById(R.id.rec_folder_img);
			}
		}

		@Override
		public int getItemCount()
		{
			return items.size() + footerCount;
		}

		@Override
		public int getItemViewType(int position)
		{
			// With 3 items, positions 0 to 2 are items and position 3 is the footer; getItemCount
			// is 4, so no bound position reaches the -1 case.
			if (position < items.size())
			{
				// This is current item view
				return viewTypeItem;
			}
			else if (position == items.size())
			{
				// This is footer view
				return viewTypeFooter;
			}
			else
			{
				return -1;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			if (viewType == viewTypeItem)
			{
				return new ItemViewHolder(inflater.inflate(R.layout.reclist_summary_list_cell, parent, false));
			}

			if (viewType == viewTypeFooter)
			{
				return new FooterViewHolder(inflater.inflate(R.layout.pgmsearch_footer, parent, false));
			}

			// Null is reached only for a view type other than the two produced by getItemViewType.
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
		{
			int viewType = getItemViewType(position);

			if (viewType == viewTypeItem)
			{
				final StatusGroup group = (StatusGroup) items.get(position);
				ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;

				itemViewHolder.titleText.setText(group.owner.sumTitle);
				long startTime = group.owner.startTimeMs;
				// A new formatter is created on each bind, using the matome date format string.
				SimpleDateFormat dtFrontend = AppUtils.createTokyoDateFormat(getString(R.string.matome_date_format));

				// Service type
				itemViewHolder.serviceTypeText.setText(group.owner.serviceType);

				// Service number
				itemViewHolder.serviceNumberText.setText(group.owner.serviceNumber);

				// ToDate
				itemViewHolder.startTimeText.setText(dtFrontend.format(new Date(startTime)));

				// Count
				itemViewHolder.countText.setVisibility(View.GONE);

				// Drama Count
				itemViewHolder.dramaCountText.setVisibility(View.VISIBLE);
				// The plain count is hidden and the content count is shown through the
				// matome_content_count string.
				itemViewHolder.dramaCountText.setText(getString(R.string.matome_content_count, group.owner.contentCount));

				// The row and the folder icon both open the group through onProgramClicked and
				// share one debounce via lastClickTime.
				itemViewHolder.container.setTag(group);
				itemViewHolder.container.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!isClickAllowed())
						{
							return;
						}

						lastClickTime = System.currentTimeMillis();
						callback.onProgramClicked(deviceId, group);
					}
				});

				itemViewHolder.folderIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (!isClickAllowed())
						{
							return;
						}

						lastClickTime = System.currentTimeMillis();
						callback.onProgramClicked(deviceId, group);
					}
				});

				// Viewed status
				if (group.owner.viewed)
				{
					itemViewHolder.unviewedIcon.setVisibility(View.INVISIBLE);
				}
				else
				{
					itemViewHolder.unviewedIcon.setVisibility(View.VISIBLE);
				}
			}
			else if (viewType == viewTypeFooter)
			{
				FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;

				if (footerVisible)
				{
					footerViewHolder.loadingView.setVisibility(View.VISIBLE);
				}
				else
				{
					footerViewHolder.loadingView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Notifies only on a real change; the footer sits at position items.size().
		 */
		public void setFooterVisible(boolean value)
		{
			if (footerVisible != value)
			{
				footerVisible = value;
				notifyItemChanged(items.size());
			}
		}
	}

	/**
	 * Needs strictly more than 500 ms: with the last click at 1000, a click at 1500 is rejected
	 * and one at 1501 is accepted.
	 */
	private boolean isClickAllowed()
	{
		return System.currentTimeMillis() > lastClickTime + 500;
	}

	/**
	 * Pull-to-refresh is allowed only when the list has no adapter or children, or when row 0 is
	 * first and its top is at y 0, so a swipe down in mid-list scrolls instead of refreshing.
	 */
	private void updateSwipeEnabled()
	{
		if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0)
		{
			swipeRefresh.setEnabled(true);
		}
		else if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0 && ((int) recyclerView.getChildAt(0).getY()) == 0)
		{
			swipeRefresh.setEnabled(true);
		}
		else
		{
			swipeRefresh.setEnabled(false);
		}
	}

	/**
	 * The device id travels in the arguments under "DEVICEID16" and is read back in onCreateView.
	 */
	public static DramaListFragment newInstance(String deviceId)
	{
		Bundle args = new Bundle();

		args.putString("DEVICEID16", deviceId);

		DramaListFragment fragment = new DramaListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_drama, container, false);
		Bundle args = getArguments();

		// Missing arguments give an empty device id.
		deviceId = (args != null ? args.getString("DEVICEID16") : "");

		application = ForDigaApplication.getInstance();
		dataManager = RequestManager.getInstance();
		store = TransactionMonitor.getInstance();

		emptyView = (LinearLayout) view.findViewById(R.id.program_list_nocontents);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

		items = new ArrayList<>();
		adapter = new ProgramListAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new LastItemFillDecoration());
		recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(getActivity()).getOrientation()));
		((android.support.v7.widget.SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		// Sort method.
		final Spinner sortSpinner = (Spinner) view.findViewById(R.id.broadcast_or_title_sort_select_spinner);
		// Entry order must match the positions used by selectGenre and onItemSelected: all, drama,
		// anime.
		ArrayList<String> entries = new ArrayList<String>();
		entries.add(getString(R.string.all));
		entries.add(getString(R.string.genre_drama));
		entries.add(getString(R.string.genre_anime));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_sort_spinner_item, entries)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				TextView itemView = (TextView) super.getDropDownView(position, convertView, parent);
				itemView.setText(getItem(position));

				return itemView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView itemView = (TextView) super.getView(position, convertView, parent);
				itemView.setText(getItem(position));

				return itemView;
			}
		};

		dataAdapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);

		sortSpinner.setAdapter(dataAdapter);
		// Non-focusable acts as a one-shot flag, so the selection fired by setSelection below only
		// restores focus and does not reload.
		sortSpinner.setFocusable(false);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				if (!sortSpinner.isFocusable())
				{
					sortSpinner.setFocusable(true);
					return;
				}

				if (position == 0)
				{
					genre = MatomeListingRequest.defaultGenre;
					// Every genre change reloads from offset 0, sorted by date, descending.
					reload(genre, 0, sortKeyDate, orderDesc);
				}
				else if (position == 1)
				{
					genre = MatomeListingRequest.genreDrama;
					reload(genre, 0, sortKeyDate, orderDesc);

					if (!initial)
					{
						callback.onGenreSelected();
					}
				}
				else if (position == 2)
				{
					genre = MatomeListingRequest.genreAnime;
					reload(genre, 0, sortKeyDate, orderDesc);
				}

				// The chosen position is saved and restored by getReserveGenre when the view is
				// next created.
				AppPreferences.setReserveGenre(position);
				resumePolling();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		// Tapping the surrounding sort area opens the spinner.
		view.findViewById(R.id.broadcast_or_title_sort_select).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sortSpinner.performClick();
			}
		});

		// The restored genre is applied through selectGenre because the listener skips this first
		// selection.
		int selectedId = AppPreferences.getReserveGenre();
		sortSpinner.setSelection(selectedId);
		selectGenre(selectedId);

		loadingView = (FrameLayout) view.findViewById(R.id.loading_progress);

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipeRefresh.setDistanceToTriggerSync(300);
		swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The spinner indicator is cleared at once, since the list's own loading view
				// shows progress; a crawl is started for the selected device's UDN before the full
				// reload.
				if (swipeRefresh.isRefreshing())
				{
					swipeRefresh.setRefreshing(false);
				}

				DeviceSettings device = DeviceHistory.getSelectedDevice();

				if (device != null)
				{
					String remoteId = device.dlnaDevice.getUdn();
					CrawlManager.getInstance().start(remoteId);
				}

				load(initial, deviceId, true);
			}
		});

		updateSwipeEnabled();
		ready = true;

		registerAction(524416);
		loadInitialData();

		// Polling is scheduled here only if the fragment is already visible; otherwise
		// setUserVisibleHint and resumePolling schedule it later.
		if (getUserVisibleHint())
		{
			schedulePolling();
		}

		return view;
	}

	/**
	 * Does nothing if polling is already active; otherwise sets up the base polling state, timer
	 * and a first ReloadTask.
	 */
	private void loadInitialData()
	{
		if (isPollingActive())
		{
			return;
		}

		setState(1);
		setActive(true);
		setTargetId(getClass().getSimpleName());
		createTimer();
		setPollTask(new ReloadTask());
	}

	/**
	 * loaded follows visibility, so responses are ignored while hidden. Pending action flags
	 * trigger a reload once visible and the view is ready, and hiding cancels polling.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		loaded = isVisibleToUser;

		if (isLoaded() && ready && hasActionFlags())
		{
			clearActionFlags();
			load(initial, deviceId, true);
		}

		if (loaded)
		{
			if (isPollingActive())
			{
				resumePolling();
			}
		}
		else
		{
			cancelPolling();
		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Only channel content is matched against the selected program. Device id, the hex network,
	 * transport-stream and service ids, and start time in seconds must all fit. Example: date
	 * 1,000,000 ms gives contStart 1000 and duration "1800" gives contEnd 2800, so a program
	 * starting at 1500 s matches if the ids agree.
	 */
	public void onChannelChanged(ContentInfo info)
	{
		if (!"channel".equals(info.contentSourceType))
		{
			return;
		}

		StatusInfo pgm = selectedItemRef.get();

		if (pgm != null)
		{
			long contStart = AppUtils.parseTimestampMillis(info.date);
			contStart /= 1000;
			long contEnd = Integer.parseInt(info.duration);
			contEnd = contStart + contEnd;
			long pgmStart = pgm.details.startMs / 1000;

			if (pgm.details.id.equals(info.deviceId16) &&
					pgm.details.width == Long.parseLong(info.networkId, 16) &&
					pgm.details.height == Long.parseLong(info.tsId, 16) &&
					pgm.details.bitrate == Long.parseLong(info.serviceId, 16) &&
					pgmStart >= (contStart - ContentInfo.timeOffsetMillis / 1000) &&
					pgmStart <= contEnd)
			{
				// The matched program is marked paused, then its group's viewed flag is
				// recomputed.
				pgm.details.paused = true;

				if (adapter != null)
				{
					for (int i = 0; i < items.size(); i++)
					{
						StatusGroup item = items.get(i);

						if (item.entries.contains(pgm))
						{
							// A group counts as watched only when every entry is paused. The
							// result goes to viewed, which hides the unviewed icon, and only
							// the first group holding the program is updated.
							boolean watched = true;

							for (int j = 0; j < item.entries.size(); j++)
							{
								if (!item.entries.get(j).details.paused)
								{
									watched = false;
									break;
								}
							}

							item.owner.viewed = watched;
							adapter.notifyItemChanged(i);

							break;
						}
					}
				}
			}
		}
	}

	/**
	 * callback is set only when the host activity implements OnProgramActionListener; otherwise it
	 * stays null.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof OnProgramActionListener)
		{
			callback = (OnProgramActionListener) activity;
		}
	}

	/**
	 * Stops polling and the request queue and unregisters the transaction listener once the
	 * fragment leaves its activity.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		resetPolling();

		if (taskQueue != null)
		{
			taskQueue.stop();
			taskQueue = null;
		}

		if (store != null)
		{
			store.removeListener(storeListener);
		}
	}

	/**
	 * Rows are rebound so layouts and formatted text follow the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (recyclerView.getAdapter() == null)
		{
			return;
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Reloads when action flags were raised while stopped, but only if visible and the view was
	 * built.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (isLoaded() && ready && hasActionFlags())
		{
			clearActionFlags();
			load(initial, deviceId, true);
		}
	}

	/**
	 * Each open dialog is cancelled and its field nulled, so showAlert can create a fresh alert
	 * later.
	 */
	@Override
	public void onStop()
	{
		if (pendingDialog != null)
		{
			pendingDialog.cancel();
			pendingDialog = null;
		}

		if (alertDialog != null)
		{
			alertDialog.cancel();
			alertDialog = null;
		}

		if (progressHelper != null)
		{
			progressHelper.cancel();
			progressHelper = null;
		}

		if (progressHelper2 != null)
		{
			progressHelper2.cancel();
			progressHelper2 = null;
		}

		super.onStop();
	}

	/**
	 * Marks the fragment loaded, stores initial and the device id, and swaps in one scroll
	 * listener that handles header hiding and paging. It reloads only when reload is true or on
	 * the first call. conf is captured here and later decides whether the end of the list fetches
	 * more.
	 */
	public void load(boolean initial, String deviceId, boolean reload)
	{
		loaded = true;
		this.initial = initial;

		store.addListener(storeListener);
		this.deviceId = deviceId;

		final ServiceConfig conf = application.getDeviceDetails(this.deviceId);

		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			// A drag makes the next onScrolled record its position as the baseline for header and
			// footer changes.
			private boolean dragging = false;
			private int lastPosition = -1;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);

				if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
				{
					dragging = true;
				}
				else
				{
					dragging = false;
				}

				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					updateSwipeEnabled();
				}
				else
				{
					swipeRefresh.setEnabled(false);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				int count = recyclerView.getAdapter().getItemCount();
				boolean scrolled = false;

				if (dragging)
				{
					dragging = false;
					lastPosition = position;
				}

				// Header and footer only react to a move of more than one item
				if (lastPosition != -1)
				{
					if (position > lastPosition)
					{
						// Example: from baseline 4, position 6 counts as a move but position 5
						// does not.
						scrolled = (position > lastPosition + 1);
					}
					else if (position < lastPosition)
					{
						scrolled = (position < lastPosition - 1);
					}
				}

				if (scrolled)
				{
					// Moving toward the top shows the main header and footer and moving down hides
					// them; the baseline then follows the new position.
					if (lastPosition > position)
					{
						listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
						listener.setViewVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
						lastPosition = position;
					}
					else if (lastPosition < position)
					{
						listener.setViewVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
						listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
						lastPosition = position;
					}
				}

				// Load the next page once the end of the list is visible
				if (conf.isPagingSupported())
				{
					if (count != 0)
					{
						if (position != 0)
						{
							// The end is visible when first position plus visible children equals
							// the item count, e.g. 51 rows with first visible 45 and 6 children.
							if (count == position + recyclerView.getChildCount())
							{
								if (loadedCount < totalCount)
								{
									if (taskQueue == null)
									{
										taskQueue = new BackgroundHandler(DramaListFragment.class.getSimpleName());
									}

									taskQueue.post(new Runnable()
									{
										public void run()
										{
											// Repeated scroll events at the same end would
											// otherwise queue the same offset again; only a new
											// loadedCount passes.
											if (requestedOffset != loadedCount)
											{
												fetchPage(genre, 50, loadedCount, sortField, sortOrder);
												requestedOffset = loadedCount;
											}
										}
									});
								}
								else
								{
									// With everything loaded, the footer's progress view is hidden
									// at the end of the list.
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											adapter.setFooterVisible(false);
										}
									});
								}
							}
						}
					}
				}
			}
		});

		if (reload || firstLoad)
		{
			firstLoad = false;
			// The adapter is reattached and the footer shown before reload fetches the first page.
			recyclerView.setAdapter(adapter);
			adapter.setFooterVisible(true);
			reload(genre, 0, sortKeyDate, orderDesc);
		}
	}

	static boolean isMainThread()
	{
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * A TimerTask cannot be scheduled twice, so a new ReloadTask replaces the old one after
	 * cancelling, with the sent mark cleared.
	 */
	@Override
	public void resumePolling()
	{
		cancelPolling();
		setSent(false);
		setPollTask(new ReloadTask());
		schedulePolling();
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Reloads for pending action flags while loaded, then restarts polling.
	 */
	@Override
	public void onLeave()
	{
		if (isLoaded() && hasActionFlags())
		{
			clearActionFlags();
			load(initial, deviceId, true);
		}

		resumePolling();
	}

	/**
	 * Marks the first group whose owner id equals video as viewed and refreshes that row; it does
	 * nothing before onCreateView has created items.
	 */
	public void markViewed(String video)
	{
		int index;

		if (items == null)
		{
			return;
		}

		for (int i = 0; i < items.size(); i++)
		{
			StatusGroup item = items.get(i);

			if (video.equals(item.owner.id))
			{
				item.owner.viewed = true;
				index = items.indexOf(item);

				if (index >= 0)
				{
					adapter.notifyItemChanged((index));
				}

				break;
			}
		}
	}

	/**
	 * Asks the host to search for this device with mode 1 and an empty keyword.
	 */
	@Override
	public void onResumeFragment()
	{
		super.onResumeFragment();
		callback.onSearchRequested(deviceId, 1, "");
	}

	/**
	 * Implemented by the host activity, which onAttach stores as callback.
	 */
	public interface OnProgramActionListener
	{
		void onSearchRequested(String deviceId, int mode, String keyword);

		void onProgramClicked(String deviceId, Object item);

		void onGenreSelected();
	}
}
