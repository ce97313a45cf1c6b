/*
 * Builds and drives a vertical list of recommendation sections: an upcoming-programme carousel,
 * reservation-ranking carousels per genre, and an attention section whose group the user picks.
 * Each section is a plain object in the shared items list, and RecommendAdapter maps each object's
 * class to a view type. populateItems fills that list in display order and calls loadGroups, whose
 * callback appends the group spinner and an AttentionItem; binding that item starts loadAttention,
 * which appends one row per returned section and then removes itself. Carousel rows start with a
 * placeholder list and fetch from their adapters' empty listeners, writing visibility fields that
 * onBindViewHolder applies after a posted notifyItemChanged. Spinner rows persist choices in
 * AppPreferences and mark rows for reload, while resetItems, onDetach and the lifecycle hooks
 * cancel requests and rebuild or drop the list.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api.response.AttentionListingParseHandler;
import com.zennolor.ap.hebd.ford.api.response.FutureRecommendRequest;
import com.zennolor.ap.hebd.ford.api.response.KatanaRankRequest;
import com.zennolor.ap.hebd.ford.api.response.ReserveRankRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.data.settings.Flag;
import com.zennolor.ap.hebd.ford.data.settings.ItemGroup;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.data.settings.SettingsSection;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.CustomRecyclerView;
import com.zennolor.ap.hebd.ford.ui.utility.LastItemFillDecoration;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.RecommendListAdapter;
import com.zennolor.ap.hebd.ford.ui.utility.RecommendSettingSpinner;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * Serves as click listener for every nested carousel adapter and as dialog button listener;
 * userVisible and viewReady together gate the rebuild done in onStart and onLeave.
 */
public class RecommendFragment extends BaseFragment implements RecommendListAdapter.ItemClickListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Host contract taken from the attaching activity in onAttach: addEvent receives clicked
     * entries from onItemClick, getScrollOwner supplies the scroll listener in
     * attachScrollListener, and loadDeviceList is called from onResumeFragment.
     */
    public static interface Callback {
        void addEvent(EventRecord event);
        android.support.v4.app.Fragment getScrollOwner();
        void loadDeviceList(String host, int type, String message);
    }

    /**
     * Marker that loadAttention appends after each attention section row; it maps to view type 9,
     * and it is removed along with the attention rows when the group changes.
     */
    private class SpacerItem {
    }

    /**
     * Options for a spinner row; selected does not hold the chosen position but tells which
     * preference the row drives: 0 the recommend channel, 1 the ranking channel, 2 the attention
     * group, as checked in both bind and onItemSelected.
     */
    private class SpinnerData {
        public int selected;
        /**
         * Each KeyValue pairs display text as its key with the code or group title, which is what
         * AppPreferences stores, as its value.
         */
        public ArrayList<KeyValue> options = new ArrayList<>();
    }

    /**
     * Gap row between the top-level sections, view type 6.
     */
    private class SpaceItem {
    }

    /**
     * Outer adapter over the fragment's items list plus one trailing footer row; holders write
     * scroll and selection state back into the same entry objects they display, so those objects
     * outlive recycling.
     */
    public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context = null;

        public RecommendAdapter(Context context) {
            this.context = context;
        }

        /**
         * Position is checked against items first so the extra position reported by getItemCount
         * becomes the footer (type 5); e.g. with 13 items, position 13 is the footer. An entry of
         * any unrecognised class also falls back to 5.
         */
        @Override
        public int getItemViewType(int position) {
            if(items.size() <= position) {
                return 5; // footer
            } else if(items.get(position) instanceof String) {
                return 1; // メインカテゴリ
            }
            else if(items.get(position) instanceof RankingItem) {
                return 3; // ランキングカテゴリ
            } else if(items.get(position) instanceof TextItem) {
                return 4; // テキスト
            } else if(items.get(position) instanceof SpinnerData) {
                return 2; // メインカテゴリスピナー
            } else if(items.get(position) instanceof SpinnerItem) {
                return 8; // サブカテゴリスピナー
            } else if(items.get(position) instanceof RecommendItem) {
                return 0; // カルーセル
            } else if(items.get(position) instanceof SpaceItem) {
                return 6; // Space
            } else if(items.get(position) instanceof AttentionItem) {
                return 7; // プログレス
            } else if(items.get(position) instanceof BlankItem) {
                return 9; // 空白
            } else if(items.get(position) instanceof SpacerItem) {
                return 9; // 空白
            } else {
                return 5; // フッター
            }
        }

        /**
         * Type numbers must match getItemViewType; types 3 and 4 inflate the same subcategory
         * carousel layout but get different holders, and every type not listed, including 5,
         * reuses the single footerView inflated in onCreateView.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RecyclerView.ViewHolder holder;

            if (viewType == 0) {
                holder = new CarouselViewHolder(inflater.inflate(R.layout.recommend_simple_carousel, parent, false));
            } else if (viewType == 1) {
                holder = new CategoryViewHolder(inflater.inflate(R.layout.recommend_category, parent, false));
            } else if (viewType == 2) {
                holder = new SpinnerViewHolder(inflater.inflate(R.layout.recommend_custom_spinner, parent, false));
            } else if (viewType == 3) {
                holder = new CategoryCarouselViewHolder(inflater.inflate(R.layout.recommend_subcategory_carousel, parent, false));
            } else if (viewType == 6) {
                holder = new SpaceViewHolder(inflater.inflate(R.layout.recommend_space, null));
            } else if (viewType == 4) {
                holder = new SubCategoryViewHolder(inflater.inflate(R.layout.recommend_subcategory_carousel, parent, false));
            } else if (viewType == 7) {
                holder = new ProgressViewHolder(inflater.inflate(R.layout.recommend_progress, parent, false));
            } else if (viewType == 8) {
                holder = new SpinnerCategoryViewHolder(inflater.inflate(R.layout.recommend_subcategory_and_spinner, parent, false));
            } else if (viewType == 9) {
                // SpacerItemとBlankItemはともにこのレイアウト
                holder = new SpaceViewHolder(inflater.inflate(R.layout.recommend_white_space,parent,false));
            } else {
                holder = new FooterViewHolder(footerView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Branches on holder class rather than view type; SpinnerCategoryViewHolder must be
            // tested before SpinnerViewHolder because it is a subclass and would otherwise take
            // the plain spinner branch without its category text.
            if(holder instanceof FooterViewHolder) {

            } else if(holder instanceof CategoryViewHolder) {
                ((CategoryViewHolder)holder).title.setText((String) items.get(position));
            } else if(holder instanceof SpinnerCategoryViewHolder) {
                SpinnerCategoryViewHolder spinnerViewHolder = (SpinnerCategoryViewHolder)holder;
                final SpinnerItem spinnerItem = (SpinnerItem) items.get(position);
                // Copies which preference this row drives into the holder, so the holder's single
                // selection listener updates the right setting after recycling.
                spinnerViewHolder.selected = spinnerItem.setting.selected;
                spinnerViewHolder.spinner.setArray(spinnerItem.setting.options);
                int index = 0;
                // Restores the saved choice; for the group spinner the position comes from
                // matching the stored group title, this loop keeps the last match, and with no
                // match the position stays 0.
                if (spinnerItem.setting.selected == 0) {
                    index = AppPreferences.getRecommendChannelTypeIndex();
                } else if (spinnerItem.setting.selected == 1) {
                    index = AppPreferences.getRecommendRankChannelTypeIndex();
                } else if (spinnerItem.setting.selected == 2) {
                    String title = AppPreferences.getRecommendAttentionGroup();
                    for (int i = 0; i < groups.size(); i++) {
                        if (title.equals(groups.get(i).title)) {
                            index = i;
                        }
                    }
                }
                spinnerViewHolder.spinner.setSelection(index);
                spinnerViewHolder.categoryText.setText(spinnerItem.title);
            } else if(holder instanceof SpinnerViewHolder) {
                SpinnerViewHolder spinnerViewHolder = (SpinnerViewHolder)holder;
                final SpinnerData spinnerItem = (SpinnerData) items.get(position);
                spinnerViewHolder.selected = spinnerItem.selected;
                spinnerViewHolder.spinner.setArray(spinnerItem.options);
                // Same lookup as above, except the group search stops at the first matching title;
                // loadGroups builds groups and the spinner options in the same order, so a group
                // index is also an option position.
                int index = 0;
                if (spinnerItem.selected == 0) {
                    index = AppPreferences.getRecommendChannelTypeIndex();
                } else if (spinnerItem.selected == 1) {
                    index = AppPreferences.getRecommendRankChannelTypeIndex();
                } else if (spinnerItem.selected == 2) {
                    String title = AppPreferences.getRecommendAttentionGroup();
                    for (int i = 0; i < groups.size(); i++) {
                        if (title.equals(groups.get(i).title)) {
                            index = i;
                            break;
                        }
                    }
                }
                spinnerViewHolder.spinner.setSelection(index);
            } else if(holder instanceof CarouselViewHolder) {
                final CarouselViewHolder carouselViewHolder = (CarouselViewHolder)holder;
                // The flag handed to the carousel is the scrollEnabled field as it stands at bind
                // time, so a change made by applyScrollEnabled reaches a row only when it is next
                // bound.
                carouselViewHolder.carousel.setDisableScrollHorizontally(scrollEnabled);
                final RecommendFragment.RecommendItem recommendItem = (RecommendFragment.RecommendItem) items.get(position);
                carouselViewHolder.emptyText.setText(recommendItem.message);
                // Field names do not match the views they drive: emptyVisibility sets the
                // carousel, loadingVisibility the progress layout and errorVisibility the message
                // layout, so a loaded row has loadingVisibility GONE and emptyVisibility VISIBLE.
                carouselViewHolder.carousel.setVisibility(recommendItem.emptyVisibility);
                carouselViewHolder.loadingLayout.setVisibility(recommendItem.loadingVisibility);
                carouselViewHolder.emptyLayout.setVisibility(recommendItem.errorVisibility);
                carouselViewHolder.carousel.setAdapter(recommendItem.adapter);

                // チャンネル変更後は表示を初期状態に戻して再読み込みさせる
                if(recommendItem.reloadPending) {
                    // Clearing loading lets the adapter's empty listener start a fetch again, and
                    // the single Flag(false) placeholder returns the row to its pre-load contents
                    // for the newly chosen channel; this branch is the only place loading goes
                    // back to false.
                    recommendItem.reloadPending = false;
                    recommendItem.loading = false;
                    // Tags the row with the channel type now stored, as the holder constructor
                    // does at creation.
                    carouselViewHolder.view.setTag(AppPreferences.getRecommendChannelType());
                    ArrayList recommendArray = new ArrayList();
                    recommendArray.add(new Flag(false));
                    recommendItem.adapter.setItems(recommendArray);
                }

                carouselViewHolder.carousel.setAdapter(recommendItem.adapter);
                // Removes the listener left by whatever entry this recycled holder showed before,
                // so scroll positions are saved only into the entry now bound.
                carouselViewHolder.carousel.clearOnScrollListeners();

                carouselViewHolder.carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Saves the layout state whenever sideways scrolling stops; the
                            // restore below reopens the row at that place after it has been
                            // recycled and rebound.
                            recommendItem.scrollState = carouselViewHolder.carousel.getLayoutManager().onSaveInstanceState();
                        }
                    }
                });
                RecyclerView.LayoutManager layout = carouselViewHolder.carousel.getLayoutManager();
                layout.onRestoreInstanceState(recommendItem.scrollState);
            } else if(holder instanceof CategoryCarouselViewHolder) {
                final CategoryCarouselViewHolder recyclerViewHolder = (CategoryCarouselViewHolder)holder;
                final RankingItem rankingItem = (RankingItem) items.get(position);
                recyclerViewHolder.recyclerView.setDisableScrollHorizontally(scrollEnabled);
                // For ranking rows loadingVisibility drives the main container, emptyVisibility
                // the progress layout and errorVisibility the message layout, which is why a
                // successful load sets loadingVisibility VISIBLE and the other two GONE.
                recyclerViewHolder.mainContainer.setVisibility(rankingItem.loadingVisibility);
                recyclerViewHolder.loadingLayout.setVisibility(rankingItem.emptyVisibility);
                recyclerViewHolder.emptyLayout.setVisibility(rankingItem.errorVisibility);
                recyclerViewHolder.emptyText.setText(rankingItem.message);
                // A non-empty key is the genre label shown in the sub-category header; an empty
                // string hides that header.
                if(!rankingItem.rankingCategory.getKey().equals("")) {
                    recyclerViewHolder.categoryText.setText((String) rankingItem.rankingCategory.getKey());
                    recyclerViewHolder.subCategory.setVisibility(View.VISIBLE);
                } else {
                    recyclerViewHolder.subCategory.setVisibility(View.GONE);
                }

                // チャンネル変更後は表示を初期状態に戻して再読み込みさせる
                if(rankingItem.reloadPending) {
                    // Same reload reset as the upcoming carousel: loading cleared, placeholder
                    // restored so the empty listener refetches with the new ranking channel.
                    rankingItem.reloadPending = false;
                    rankingItem.loading = false;
                    recyclerViewHolder.view.setTag(AppPreferences.getRecommendRankChannelType());
                    ArrayList rankingArray = new ArrayList();
                    rankingArray.add(new Flag(false));
                    rankingItem.adapter.setItems(rankingArray);
                }

                recyclerViewHolder.recyclerView.setAdapter(rankingItem.adapter);
                // Same listener swap and state restore as the upcoming carousel, keyed to this
                // ranking entry.
                recyclerViewHolder.recyclerView.clearOnScrollListeners();
                recyclerViewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if(newState == RecyclerView.SCROLL_STATE_IDLE)
                            rankingItem.scrollState = recyclerViewHolder.recyclerView.getLayoutManager().onSaveInstanceState();
                    }
                });
                RecyclerView.LayoutManager layout = recyclerViewHolder.recyclerView.getLayoutManager();
                layout.onRestoreInstanceState(rankingItem.scrollState);
            } else if(holder instanceof SubCategoryViewHolder) {
                final SubCategoryViewHolder subCategoryViewHolder = (SubCategoryViewHolder)holder;
                final TextItem textItem = (TextItem) items.get(position);
                // For TextItem rows emptyVisibility drives the sub-category header,
                // loadingVisibility the main container, errorVisibility the progress layout and
                // listVisibility the message layout; a message-only row sets the first three GONE
                // and listVisibility VISIBLE.
                subCategoryViewHolder.recyclerView.setDisableScrollHorizontally(scrollEnabled);
                subCategoryViewHolder.recyclerView.setAdapter(textItem.adapter);
                subCategoryViewHolder.subCategory.setVisibility(textItem.emptyVisibility);
                subCategoryViewHolder.mainContainer.setVisibility(textItem.loadingVisibility);
                subCategoryViewHolder.loadingLayout.setVisibility(textItem.errorVisibility);
                // Message-only rows have no subCategory; their header is hidden through
                // emptyVisibility instead of being given text.
                if(textItem.subCategory != null)
                    subCategoryViewHolder.categoryText.setText(textItem.subCategory.getKey());
                subCategoryViewHolder.emptyLayout.setVisibility(textItem.listVisibility);
                subCategoryViewHolder.emptyText.setText(textItem.message);

                subCategoryViewHolder.recyclerView.clearOnScrollListeners();
                subCategoryViewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if(newState == RecyclerView.SCROLL_STATE_IDLE)
                            textItem.scrollState = subCategoryViewHolder.recyclerView.getLayoutManager().onSaveInstanceState();
                    }
                });
                RecyclerView.LayoutManager layout = subCategoryViewHolder.recyclerView.getLayoutManager();
                layout.onRestoreInstanceState(textItem.scrollState);
            } else if(holder instanceof ProgressViewHolder) {
                // Binding the progress row is what starts the attention fetch; loadAttention sets
                // loaded before requesting, so later rebinds of the same row do not start a second
                // fetch.
                AttentionItem attentionItem = (AttentionItem)items.get(position);
                if(!attentionItem.loaded) {
                    attentionItem.loadAttention();
                }
            }
        }

        /**
         * One extra position for the footer, so an empty items list still yields a count of 1.
         */
        @Override
        public int getItemCount() {
            return items.size()+1;
        }

        /**
         * Removes from the highest index down so each removal does not shift indices still to be
         * removed; e.g. fromIndex 3 and itemCount 4 give toIndex 6 and remove 6, 5, 4, 3. The
         * range must lie inside items, and an itemCount of 0 removes nothing.
         */
        public void removeItems(int fromIndex, int itemCount) {
            int toIndex = fromIndex + itemCount - 1;
            for(int i = toIndex ; fromIndex <= i ; i--) {
                items.remove(i);
            }

            notifyItemRangeRemoved(fromIndex, itemCount);
        }

        public void removeItem(int index) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * variables
     */
    private final int pageSize = 50;
    private RecyclerView recyclerView = null;
    private RecommendAdapter adapter = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Single footer view inflated in onCreateView and wrapped by each footer holder.
     */
    private View footerView = null;
    /**
     * Kept so the recommend row's empty listener can turn the stored channel index back into a
     * code.
     */
    private SpinnerData channelSetting;
    /**
     * Kept so each ranking row's empty listener can turn the stored ranking channel index back
     * into a code.
     */
    private SpinnerItem rankingSpinner;
    /**
     * Each horizontal list created by a carousel, ranking or text holder is added here so scroll
     * listener changes can be pushed to all of them; the shown code only ever adds to it.
     */
    private ArrayList<CustomRecyclerView> carouselViews = new ArrayList<>();
    private RequestManager dataSource = null;
    /**
     * Replaced by loadGroups; its order matches the group spinner options, so spinner positions
     * index it directly.
     */
    private ArrayList<ItemGroup> groups = new ArrayList<>();
    private ArrayList<Object> pendingItems = new ArrayList<>();
    private RecommendFragment.Callback callback = null;
    private boolean userVisible = false; // FragmentがView上に出ているか
    private boolean viewReady = false; // onCreateView済みか
    /**
     * Backing list of the outer adapter in display order; entries are String headers, spinner
     * data, carousel entries and gap markers, and each entry's class selects its view type.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<Object> spareItems = new ArrayList<>();
    private AsyncRequestTask categoryRequest = null;
    private AsyncRequestTask recommendRequest = null;
    /**
     * Holds only the latest attention fetch; the attention callback checks this field, not its own
     * task, for cancellation.
     */
    private AsyncRequestTask attentionRequest = null;
    private AsyncRequestTask groupRequest = null;
    private AsyncRequestTask rankingRequest = null;
    /**
     * Passed to each horizontal list at bind time through setDisableScrollHorizontally.
     */
    private boolean scrollEnabled = true;
    /**
     * Given to each new carousel holder at construction; set by attachScrollListener and cleared
     * by applyScrollEnabled.
     */
    private CustomRecyclerView.ScrollStateListener scrollListener = null;

    /**
     * Spinner row with a caption beside it (view type 8); populateItems uses it for the ranking
     * channel choice.
     */
    private class SpinnerItem {
        SpinnerData setting;
        String title;
    }

    /**
     * Progress row standing in for one group's attention section; binding it starts loadAttention,
     * and the response replaces it with one TextItem per non-empty section or with a message row.
     */
    private class AttentionItem {
        ArrayList<RecommendFragment.TextItem> items = new ArrayList<>();
        String title = null;
        boolean loaded = false;
        int pendingCount = 0;
        int errorVisibility = View.VISIBLE;
        int emptyVisibility = View.VISIBLE;
        int loadingVisibility = View.VISIBLE;

        /**
         * Requests the group's sections for the selected device, passing
         * AttentionListingParseHandler.defaultDeviceId as the address when no device is selected.
         */
        void loadAttention() {
            if(isDetached())
                return;

            String defaultMessage = AttentionListingParseHandler.defaultDeviceId;
            DeviceSettings device = DeviceHistory.getSelectedDevice();
            String ip = (device != null) ? device.dlnaDevice.getIpAddress() : defaultMessage;

            // Marked loaded before the request so a rebind while it is in flight does not issue
            // another.
            loaded = true;
            attentionRequest = dataSource.requestAttention(title, pageSize, ip, new RequestManager.VideoCallback() {
                @Override
                public void onAttentionLoaded(int errorCode, String message, String type, String host,
                                        int total, ArrayList<SettingsSection> list) {
                    if(isDetached()) {
                        return;
                    }

                    // Drops the response if the shared attention request was cancelled or this
                    // progress row is no longer in items, as after a group change or reset has
                    // replaced it.
                    if (attentionRequest.isCancelled() || !RecommendFragment.this.items.contains(RecommendFragment.AttentionItem.this)) {
                        return;
                    }

                    // add lists
                    RecommendFragment.TextItem textItem = null;
                    // Code 1 with a positive total: each section that has entries becomes a
                    // TextItem followed by a SpacerItem appended to items; sections with no
                    // entries are skipped.
                    if (errorCode == 1) {
                        if (total > 0) {
                            int firstIndex = 0;
                            int addCount = 0;
                            for (int i = 0; i < list.size(); i++) {
                                SettingsSection section = list.get(i);
                                if (section.entries.size() > 0) {
                                    if (addCount == 0) {
                                        firstIndex = RecommendFragment.this.items.size() - 1;
                                    }
                                    RecommendFragment.TextItem item = new RecommendFragment.TextItem();
                                    item.subCategory = new KeyValue(section.summary, section.title);
                                    ArrayList<Object> l = new ArrayList<Object>(section.entries);
                                    item.adapter.setItems(l);
                                    // Section rows show the header and the list, with the progress
                                    // layout and message layout hidden.
                                    item.restored = false;
                                    item.loadingVisibility = View.VISIBLE;
                                    item.emptyVisibility = View.VISIBLE;
                                    item.errorVisibility = View.GONE;
                                    item.listVisibility = View.GONE;
                                    RecommendFragment.this.items.add(item);
                                    addCount++;
                                    RecommendFragment.this.items.add(new RecommendFragment.SpacerItem());
                                    addCount++;
                                }
                            }
                            // Removes the last entry of items, which after any section was
                            // appended is the trailing SpacerItem, so no spacer follows the last
                            // section; e.g. two sections add four entries and three remain
                            // counted.
                            adapter.removeItem(RecommendFragment.this.items.size() - 1);
                            addCount -= 1;
                            // When nothing remains to announce, a row with the no-attention
                            // message is appended instead; a total of 0 takes the same path.
                            if (addCount > 0) {
                                adapter.notifyItemRangeInserted(firstIndex, addCount);
                            } else {
                                textItem = new RecommendFragment.TextItem();
                            }
                        } else {
                            textItem = new RecommendFragment.TextItem();
                        }

                        if (textItem != null) {
                            textItem.loadingVisibility = View.GONE;
                            textItem.emptyVisibility = View.GONE;
                            textItem.errorVisibility = View.GONE;
                            textItem.listVisibility = View.VISIBLE;
                            textItem.message = getString(R.string.no_attention);
                            RecommendFragment.this.items.add(textItem);
                            adapter.notifyItemInserted(RecommendFragment.this.items.size() - 1);
                        }
                    } else if (errorCode == 3) {
                    } else if (errorCode == 2) {
                        // Code 2 appends a message-only row with the attention error text.
                        textItem = new RecommendFragment.TextItem();
                        textItem.loadingVisibility = View.GONE;
                        textItem.emptyVisibility = View.GONE;
                        textItem.errorVisibility = View.GONE;
                        textItem.listVisibility = View.VISIBLE;
                        textItem.message = getString(R.string.error_attention);
                        RecommendFragment.this.items.add(textItem);
                        adapter.notifyItemInserted(RecommendFragment.this.items.size() - 1);
                    }

                    // Finally removes this progress row; index must be above 0, so a row already
                    // gone (index -1) is left alone.
                    int index = RecommendFragment.this.items.indexOf(RecommendFragment.AttentionItem.this);
                    if (index > 0) {
                        adapter.removeItem(index);
                    }
                }
            });
        }
    }

    /**
     * Horizontal list row for one attention section or a lone message; it starts with a
     * placeholder Flag(false) list in adapter mode 1, with the fragment as click listener.
     */
    private class TextItem {
        final RecommendListAdapter adapter;
        KeyValue subCategory;
        String message;
        Parcelable scrollState;
        AsyncRequestTask request = null;
        /**
         * Cleared on reset and detach; ItemMarker declares no methods.
         */
        ItemMarker listener = null;
        int emptyVisibility = View.VISIBLE;
        int loadingVisibility = View.VISIBLE;
        int errorVisibility = View.VISIBLE;
        int listVisibility = View.GONE;
        boolean restored = true;

        TextItem() {
            adapter = new RecommendListAdapter(getActivity(), 1);
            ArrayList<Object> l = new ArrayList<Object>();
            l.add(new Flag(false));
            adapter.setItems(l);
            adapter.setClickListener(RecommendFragment.this);
        }
    }

    /**
     * Upcoming-programme carousel row in adapter mode 0; its fetch starts from the adapter's empty
     * listener, not from bind.
     */
    private class RecommendItem {
        RecommendListAdapter adapter;
        String message;
        Parcelable scrollState;
        AsyncRequestTask request = null;
        boolean loading = false;
        boolean reloadPending = false;
        int emptyVisibility = View.VISIBLE;
        int loadingVisibility = View.VISIBLE;
        int errorVisibility = View.VISIBLE;

        RecommendItem() {
            adapter = new RecommendListAdapter(getActivity(), 0);
            ArrayList<Object> l = new ArrayList<Object>();
            l.add(new Flag(false));
            adapter.setItems(l);
            adapter.setClickListener(RecommendFragment.this);

            // Maps the code at the saved index in channelSetting to a FutureRecommendRequest
            // constant; codes other than ALL, OTD and BS leave it null. E.g. saved index 1 picks
            // BS from [OTD, BS] and maps it to bsChannelType.
            adapter.setEmptyListener(new RecommendListAdapter.EmptyListener() {
                @Override
                public void onEmpty() {
                    final String channelType = (String) channelSetting.options.get(AppPreferences.getRecommendChannelTypeIndex()).getValue();
                    String tmp = null;
                    if(channelType != null) {
                        if(channelType.equals("ALL"))
                            tmp = FutureRecommendRequest.defaultChannelType;
                        else if(channelType.equals("OTD"))
                            tmp = FutureRecommendRequest.otdChannelType;
                        else if(channelType.equals("BS"))
                            tmp = FutureRecommendRequest.bsChannelType;
                    }

                    // Ignores the call once detached, without an activity, or while this row is
                    // still marked loading.
                    if(isDetached())
                        return;

                    if(getActivity() == null)
                        return;

                    if(loading)
                        return;

                    DeviceSettings device = DeviceHistory.getSelectedDevice();
                    String ip = device != null ? device.dlnaDevice.getIpAddress() : null;

                    // Puts the row into its progress state before requesting: progress and
                    // carousel visible, message hidden.
                    loadingVisibility = View.VISIBLE;
                    emptyVisibility = View.VISIBLE;
                    errorVisibility = View.GONE;
                    loading = true;

                    // Looks up the row's current position; a row no longer in items gets no change
                    // notification.
                    final int index = items.indexOf(RecommendFragment.RecommendItem.this);
                    if(index >= 0) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                RecommendFragment.this.adapter.notifyItemChanged(index);
                            }
                        });
                    }

                    // Sends the mapped channel, page size and device address, which is null when
                    // no device is selected; the response is ignored if this row's request was
                    // cancelled, as the channel spinner and resetItems do.
                    request = dataSource.requestFutureRecommend(tmp, pageSize, ip, new RequestManager.MemberCallback() {
                        @Override
                        public void onRecommendLoaded(int errorCode, String message, String type, String host,
                                                int total, ArrayList<SettingsData> list) {
                            if(isDetached())
                                return;

                            if(getActivity() == null)
                                return;

                            if(request.isCancelled())
                                return;

                            // Code 1 with results fills and shows the carousel; a zero total or
                            // code 2 hides it and shows a message; code 3 changes nothing. loading
                            // is not cleared here, so later empty callbacks stay ignored until a
                            // reload resets it.
                            if(errorCode == 1) {
                                if(total > 0) {
                                    ArrayList<Object> l = new ArrayList<Object>(list);
                                    adapter.setItems(l);
                                    loadingVisibility = View.GONE;
                                    emptyVisibility = View.VISIBLE;
                                    errorVisibility = View.GONE;
                                } else {
                                    loadingVisibility = View.GONE;
                                    emptyVisibility = View.GONE;
                                    errorVisibility = View.VISIBLE;
                                    RecommendFragment.RecommendItem.this.message = (String) getText(R.string.no_recommend);
                                }
                            } else if(errorCode == 3) {

                            } else if(errorCode == 2) {
                                loadingVisibility = View.GONE;
                                emptyVisibility = View.GONE;
                                errorVisibility = View.VISIBLE;
                                RecommendFragment.RecommendItem.this.message = (String) getText(R.string.error_recommend);
                            }

                            final int index = items.indexOf(RecommendFragment.RecommendItem.this);
                            if(index >= 0) {
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecommendFragment.this.adapter.notifyItemChanged(index);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reservation-ranking carousel for one genre in adapter mode 2; rankingCategory's value is the
     * genre code sent with the request and its key the header label.
     */
    private class RankingItem {
        RecommendListAdapter adapter;
        KeyValue rankingCategory;
        String message;
        Parcelable scrollState;
        AsyncRequestTask request = null;
        boolean loading = false;
        boolean reloadPending = false;
        int emptyVisibility = View.VISIBLE;
        int loadingVisibility = View.VISIBLE;
        int errorVisibility = View.GONE;

        RankingItem() {
            adapter = new RecommendListAdapter(getActivity(), 2);
            ArrayList<Object> l = new ArrayList<Object>();
            l.add(new Flag(false));
            adapter.setItems(l);
            adapter.setClickListener(RecommendFragment.this);

            adapter.setEmptyListener(new RecommendListAdapter.EmptyListener() {
                @Override
                public void onEmpty() {
                    // Maps the stored ranking channel code to a ReserveRankRequest constant in the
                    // same way the recommend row maps its own.
                    final String channelType = (String) rankingSpinner.setting.options.get(AppPreferences.getRecommendRankChannelTypeIndex()).getValue();
                    String tmp = null;
                    if(channelType != null) {
                        if(channelType.equals("ALL"))
                            tmp = ReserveRankRequest.DEFAULT_CHTYPE;
                        else if(channelType.equals("OTD"))
                            tmp = ReserveRankRequest.CHANNEL_OTD;
                        else if(channelType.equals("BS"))
                            tmp = ReserveRankRequest.CHANNEL_BS;
                    }

                    if(isDetached())
                        return;

                    if(getActivity() == null)
                        return;

                    if(loading)
                        return;

                    DeviceSettings device = DeviceHistory.getSelectedDevice();
                    String ip = device != null ? device.dlnaDevice.getIpAddress() : null;
                    // Guards and progress state as in the recommend row; loading stays true until
                    // a reload resets it in bind.
                    loading = true;
                    loadingVisibility = View.VISIBLE;
                    emptyVisibility = View.VISIBLE;
                    errorVisibility = View.GONE;

                    final int index = items.indexOf(RecommendFragment.RankingItem.this);
                    if(index >= 0) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                RecommendFragment.this.adapter.notifyItemChanged(index);
                            }
                        });
                    }

                    // Sends mapped channel, genre code, page size and device address (null with no
                    // device selected).
                    request = dataSource.requestReserveRanking(tmp, (String) rankingCategory.getValue(), pageSize, ip, new RequestManager.PhotoCallback() {
                        @Override
                        public void onRankingLoaded(int errorCode, String message, String type, String host,
                                                int total, ArrayList<SettingsData> list) {
                            if(isDetached())
                                return;

                            if(getActivity() == null)
                                return;

                            if(request.isCancelled())
                                return;

                            // Success sets loadingVisibility VISIBLE because for ranking rows that
                            // field drives the main container, not the progress layout.
                            if(errorCode == 1) {
                                if(total > 0) {
                                    ArrayList<Object> l = new ArrayList<Object>(list);
                                    adapter.setItems(l);
                                    loadingVisibility = View.VISIBLE;
                                    emptyVisibility = View.GONE;
                                    errorVisibility = View.GONE;
                                } else {
                                    loadingVisibility = View.GONE;
                                    emptyVisibility = View.GONE;
                                    errorVisibility = View.VISIBLE;
                                    RecommendFragment.RankingItem.this.message = (String) getText(R.string.no_ranking);
                                }
                            } else if(errorCode == 3) {

                            } else if(errorCode == 2) {
                                loadingVisibility = View.GONE;
                                emptyVisibility = View.GONE;
                                errorVisibility = View.VISIBLE;
                                RecommendFragment.RankingItem.this.message = (String) getText(R.string.error_ranking);
                            }

                            final int index = items.indexOf(RecommendFragment.RankingItem.this);
                            if(index >= 0) {
                                postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecommendFragment.this.adapter.notifyItemChanged(index);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Holder for spinner rows; one selection listener is set per holder and reads the holder's
     * selected field, which bind refreshes, so a recycled holder acts for the row currently bound.
     */
    private class SpinnerViewHolder extends RecyclerView.ViewHolder {

        View view;
        RecommendSettingSpinner spinner;
        int selected;

        public SpinnerViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            spinner = (RecommendSettingSpinner)view.findViewById(R.id.setting_spinner);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Recommend channel: on a real change only the first RecommendItem is reset
                    // and its request cancelled; notifyItemChanged queues a rebind for a later
                    // layout pass, so reloadPending set right after it is in place when bind runs.
                    if (selected == 0) {
                        if (AppPreferences.getRecommendChannelTypeIndex() != position) {
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i) instanceof RecommendItem) {
                                    RecommendItem item = (RecommendItem) items.get(i);
                                    item.loadingVisibility = View.VISIBLE;
                                    item.emptyVisibility = View.VISIBLE;
                                    item.errorVisibility = View.GONE;
                                    if (item.request != null) {
                                        item.request.requestCancel();
                                    }
                                    adapter.notifyItemChanged(i);
                                    // 次のバインド時に再読み込みさせる
                                    item.reloadPending = true;
                                    break;
                                }
                            }
                        }
                        // Code and index are stored even when the position is unchanged; the empty
                        // listeners read the index back.
                        AppPreferences.setRecommendChannelType((String) spinner.getItemAt(position).getValue());
                        AppPreferences.setRecommendChannelTypeIndex(position);
                    } else if (selected == 1) {
                        // Ranking channel: every RankingItem is reset, cancelled and marked for
                        // reload, not just the first.
                        if ( AppPreferences.getRecommendRankChannelTypeIndex() != position) {
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i) instanceof RankingItem) {
                                    RankingItem item = (RankingItem) items.get(i);
                                    item.emptyVisibility = View.VISIBLE;
                                    item.loadingVisibility = View.VISIBLE;
                                    item.errorVisibility = View.GONE;
                                    if (item.request != null) {
                                        item.request.requestCancel();
                                    }
                                    ((RankingItem)items.get(i)).reloadPending = true;
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                        AppPreferences.setRecommendRankChannelType((String) spinner.getItemAt(position).getValue());
                        AppPreferences.setRecommendRankChannelTypeIndex(position);
                    } else if (selected == 2) {
                        // Attention group: option values are group titles, so this compares
                        // titles; on a change the in-flight attention request is cancelled,
                        // attention rows are removed and a new progress row for the chosen group
                        // is appended at the end.
                        if (!AppPreferences.getRecommendAttentionGroup().equals(spinner.getItemAt(position).getValue())) {
                            if (attentionRequest != null) {
                                attentionRequest.requestCancel();
                            }

                            int firstIndex = 0;
                            int removeCount = 0;
                            // Counts TextItem, AttentionItem and SpacerItem entries and removes
                            // them as one run starting at the first match; e.g. matches at 15, 16
                            // and 17 give firstIndex 15 and removeCount 3.
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i) instanceof TextItem || items.get(i) instanceof AttentionItem || items.get(i) instanceof SpacerItem) {
                                    if (removeCount == 0) {
                                        firstIndex = i;
                                    }
                                    removeCount++;
                                }
                            }
                            if (removeCount > 0) {
                                adapter.removeItems(firstIndex, removeCount);

                            }

                            AttentionItem item = new AttentionItem();
                            // groups and the spinner options share order, so position selects the
                            // matching group.
                            item.title = groups.get(position).title;
                            item.loaded = false;
                            items.add(item);
                            adapter.notifyItemInserted(items.size() - 1);
                        }
                        AppPreferences.setRecommendAttentionGroup((String) spinner.getItemAt(position).getValue());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }
    }

    /**
     * Spinner holder with a category caption, used for SpinnerItem rows (type 8).
     */
    private class SpinnerCategoryViewHolder extends SpinnerViewHolder {
        TextView categoryText;

        SpinnerCategoryViewHolder(View view) {
            super(view);
            categoryText = (TextView)view.findViewById(R.id.category);
        }
    }

    /**
     * Section header holder, bound from a String entry.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView title;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = (TextView)view.findViewById(R.id.top_description);
        }
    }

    /**
     * Ranking carousel holder; registers its horizontal list in carouselViews and gives it the
     * current scrollListener, which is still null if attachScrollListener has not stored one.
     */
    private class CategoryCarouselViewHolder extends RecyclerView.ViewHolder {

        View view;
        CustomRecyclerView recyclerView;
        FrameLayout loadingLayout;
        FrameLayout mainContainer;
        FrameLayout emptyLayout;
        TextView emptyText;
        TextView categoryText;
        LinearLayout subCategory;

        public CategoryCarouselViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            view.setTag(AppPreferences.getRecommendRankChannelType());
            mainContainer = (FrameLayout)view.findViewById(R.id.main_container);
            categoryText = (TextView)view.findViewById(R.id.category);
            subCategory = (LinearLayout)view.findViewById(R.id.sub_category);
            recyclerView = (CustomRecyclerView)view.findViewById(R.id.recycler_view);
            recyclerView.setListener(scrollListener);
            carouselViews.add(recyclerView);
            loadingLayout = (FrameLayout)view.findViewById(R.id.loading_progress);
            emptyLayout = (FrameLayout)view.findViewById(R.id.empty_layout);
            emptyText = (TextView)view.findViewById(R.id.empty_text);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }

    }

    /**
     * Upcoming-programme carousel holder; registers its list and applies the current
     * scrollListener in the same way as the ranking holder.
     */
    private class CarouselViewHolder extends RecyclerView.ViewHolder {

        View view;
        CustomRecyclerView carousel;
        FrameLayout loadingLayout;
        FrameLayout emptyLayout;
        TextView emptyText;

        public CarouselViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            view.setTag(AppPreferences.getRecommendChannelType());
            carousel = (CustomRecyclerView)view.findViewById(R.id.recycler_view);
            carousel.setListener(scrollListener);
            carouselViews.add(carousel);
            loadingLayout = (FrameLayout)view.findViewById(R.id.loading_progress);
            emptyLayout = (FrameLayout)view.findViewById(R.id.empty_layout);
            emptyText = (TextView)view.findViewById(R.id.empty_text);
            carousel.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Holder for TextItem rows, built on the same layout as ranking rows.
     */
    private class SubCategoryViewHolder extends RecyclerView.ViewHolder {

        View view;
        FrameLayout mainContainer;
        LinearLayout subCategory;
        TextView categoryText;
        CustomRecyclerView recyclerView;
        FrameLayout loadingLayout;
        FrameLayout emptyLayout;
        TextView emptyText;
        ImageView imageView;

        public SubCategoryViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            subCategory = (LinearLayout)view.findViewById(R.id.sub_category);
            mainContainer = (FrameLayout)view.findViewById(R.id.main_container);
            imageView = (ImageView)view.findViewById(R.id.image_view);
            categoryText = (TextView)view.findViewById(R.id.category);
            recyclerView = (CustomRecyclerView)view.findViewById(R.id.recycler_view);
            loadingLayout = (FrameLayout)view.findViewById(R.id.loading_progress);
            emptyLayout = (FrameLayout)view.findViewById(R.id.empty_layout);
            emptyText = (TextView)view.findViewById(R.id.empty_text);
            recyclerView.setListener(scrollListener);
            carouselViews.add(recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    private class SpaceViewHolder extends RecyclerView.ViewHolder {
        View view;
        public SpaceViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        View view;
        public ProgressViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    /**
     * Wraps the shared footerView, so each footer position shows the same view.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Gap between ranking genre rows, view type 9.
     */
    private class BlankItem {
    }

    /**
     * Fetches attention groups and appends the group spinner and an AttentionItem to the end of
     * items; populateItems calls it last, so these rows follow the attention header.
     */
    private void loadGroups() {
        if(isDetached())
            return;

        groupRequest = dataSource.requestGroups(new RequestManager.GroupCallback() {
            @Override
            public void onGroupsLoaded(int errorCode, String message, String type, String host, ArrayList<ItemGroup> list) {
                if(isDetached()) {
                    return;
                }

                if(groupRequest.isCancelled()) {
                    return;
                }

                RecommendFragment.TextItem textItem = null;
                if(errorCode == 1) {
                    if (list.size() > 0) {
                        // Uses the stored group if its title is in the list, otherwise the first
                        // group, and saves that choice; e.g. a stored title absent from [A, B]
                        // makes A current and stores it.
                        groups = list;
                        String title = AppPreferences.getRecommendAttentionGroup();
                        ItemGroup selectedGroup = new ItemGroup();
                        boolean changed = false;
                        if(title != null) {
                            for (ItemGroup group : list) {
                                if (group.title.equals(title)) {
                                    changed = true;
                                    selectedGroup = group;
                                    break;
                                }
                            }

                            if (!changed) {
                                AppPreferences.setRecommendAttentionGroup(list.get(0).title);
                                selectedGroup = groups.get(0);
                            }
                        } else {
                            AppPreferences.setRecommendAttentionGroup(list.get(0).title);
                            selectedGroup = groups.get(0);
                        }

                        // Options pair each group's summary as display text with its title as
                        // value, in list order.
                        ArrayList<KeyValue> options = new ArrayList<>();
                        for (int i = 0; i < groups.size(); i++) {
                            options.add(new KeyValue(groups.get(i).summary, groups.get(i).title));
                        }
                        SpinnerData groupSetting = new SpinnerData();
                        groupSetting.options.addAll(options);
                        // selected 2 marks this spinner as the attention group selector.
                        groupSetting.selected = 2;
                        items.add(groupSetting);
                        adapter.notifyItemInserted(items.size() - 1);

                        AttentionItem attentionItem = new AttentionItem();
                        attentionItem.title = selectedGroup.title;

                        items.add(attentionItem);
                        adapter.notifyItemInserted(items.size() - 1);
                    } else {
                        // An empty group list yields one message row and no attention fetch.
                        textItem = new RecommendFragment.TextItem();
                        textItem.loadingVisibility = View.GONE;
                        textItem.emptyVisibility = View.GONE;
                        textItem.errorVisibility = View.GONE;
                        textItem.listVisibility = View.VISIBLE;
                        textItem.message = getString(R.string.no_group);
                        items.add(textItem);
                        adapter.notifyItemInserted(items.size() - 1);
                    }
                } else if(errorCode == 3) {
                    // Code 3 appends nothing.
                    return;
                } else if(errorCode == 2) {

                    // Code 2 appends a message-only row with the group error text.
                    textItem = new RecommendFragment.TextItem();
                    textItem.loadingVisibility = View.GONE;
                    textItem.emptyVisibility = View.GONE;
                    textItem.errorVisibility = View.GONE;
                    textItem.listVisibility = View.VISIBLE;
                    textItem.message = getString(R.string.error_group);
                    items.add(textItem);
                    adapter.notifyItemInserted(items.size() - 1);
                }
            }
        });
    }

    /**
     * Appends the fixed rows in display order: upcoming header, channel spinner, recommend
     * carousel, space; ranking header, ranking spinner, three genre carousels separated by blanks,
     * space; attention header. That makes 13 entries, and then the group fetch starts. Callers
     * check that items is empty, since rows are appended after any existing ones.
     */
    private void populateItems() {

        // 未配信番組
        items.add(getString(R.string.recommend_future_recommend));
        channelSetting = new SpinnerData();
        channelSetting.options.add(new KeyValue(getString(R.string.tuner_td), "OTD"));
        channelSetting.options.add(new KeyValue(getString(R.string.tuner_bs), "BS"));
        channelSetting.selected = 0;
        items.add(channelSetting);
        RecommendFragment.RecommendItem recommendItem = new RecommendFragment.RecommendItem();
        items.add(recommendItem);
        items.add(new RecommendFragment.SpaceItem());

        // 予約ランキング
        items.add(getString(R.string.recommend_future_reserve_rank));
        SpinnerData rankingSettings = new SpinnerData();
        rankingSettings.options.add(new KeyValue(getString(R.string.tuner_td), "OTD"));
        rankingSettings.options.add(new KeyValue(getString(R.string.tuner_bs), "BS"));
        rankingSettings.selected = 1;
        rankingSpinner = new SpinnerItem();
        rankingSpinner.setting = rankingSettings;
        rankingSpinner.title = getString(R.string.all);
        items.add(rankingSpinner);
        RankingItem rankingItem1 = new RankingItem();
        // The first ranking row has a null label and the default genre code.
        rankingItem1.rankingCategory = new KeyValue(null, KatanaRankRequest.DEFAULT_GENRE);
        items.add(rankingItem1);
        items.add(new RecommendFragment.BlankItem());
        RankingItem rankingItem2 = new RankingItem();
        rankingItem2.rankingCategory = new KeyValue(getString(R.string.genre_drama), KatanaRankRequest.CODE_3);
        items.add(rankingItem2);
        items.add(new RecommendFragment.BlankItem());
        RankingItem rankingItem3 = new RankingItem();
        rankingItem3.rankingCategory = new KeyValue(getString(R.string.genre_anime), KatanaRankRequest.CODE_7);
        items.add(rankingItem3);
        items.add(new RecommendFragment.SpaceItem());

        // 注目番組
        items.add(getString(R.string.recommend_future_attention));

        // Load groups
        loadGroups();
    }

    /**
     * Queues the runnable on the main looper; it runs after the current main-thread work even when
     * posted from the main thread.
     */
    private void postToMain(Runnable runner) {
        new Handler(Looper.getMainLooper()).post(runner);
    }

    /**
     * Cancels every request the rows hold plus the group and attention requests, empties the list,
     * rebuilds it with populateItems and then refreshes the whole adapter; cancelled responses are
     * dropped by their callbacks' isCancelled checks.
     */
    private void resetItems() {
        if (recommendRequest != null) {
            recommendRequest.requestCancel();
        }
        for (Object object : items) {
            if (object instanceof RecommendItem) {
                RecommendItem item = (RecommendItem)object;
                if (item.request != null) {
                    item.request.requestCancel();
                }
            } else if (object instanceof RankingItem) {
                RankingItem item = (RankingItem)object;
                if (item.request != null) {
                    item.request.requestCancel();
                }
            } else if (object instanceof TextItem) {
                TextItem item = (TextItem)object;
                if (item.request != null) {
                    item.request.requestCancel();
                }
                item.listener = null;
            } else if(object instanceof AttentionItem) {
                AttentionItem attentionItem = (AttentionItem)object;
                for(TextItem textItem : attentionItem.items) {
                    if(textItem.request != null) {
                        textItem.request.requestCancel();
                    }
                    textItem.listener = null;
                }
            }
            if (groupRequest != null) {
                groupRequest.requestCancel();
            }
            if (attentionRequest != null) {
                attentionRequest.requestCancel();
            }
        }

        // Removal goes through removeItems so the adapter is told of it before the list is
        // rebuilt.
        adapter.removeItems(0, items.size());
        populateItems();
        adapter.notifyDataSetChanged();
    }

    public static interface ItemMarker {
    }

    /**
     * Turns a clicked entry's settings into an EventRecord for the host; needs callback, which
     * onAttach sets only for a host implementing Callback and onDetach clears.
     */
    @Override
    public void onItemClick(SettingsData item) {
        EventRecord e = EventRecord.create(item.settings);
        callback.addEvent(e);
    }

    @Override
    public void onRecordRequest(SettingsData item, int position, int viewType, RecommendListAdapter recommendListAdapter) {

    }

    /**
     * Dismisses the dialog for the positive, negative or neutral button; any other button value
     * leaves it open.
     */
    @Override
    public void onDialogButton(String name, Dialog dialog, int button,
                               Object extra) {
        if(button == DialogInterface.BUTTON_POSITIVE || button == DialogInterface.BUTTON_NEGATIVE || button == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();
        }
    }

    /**
     * Acts only after onCreateView: stores the flag for later binds and clears the listener on
     * every registered carousel, returning true; before the view exists it changes nothing and
     * returns false.
     */
    public boolean applyScrollEnabled(boolean enabled) {
        if(viewReady) {
            scrollEnabled = enabled;
            scrollListener = null;
            for(CustomRecyclerView view : carouselViews) {
                view.setListener(scrollListener);
            }
            return true;
        }

        return false;
    }

    /**
     * Cancels any category request in flight, then maps the stored recommend channel code to a
     * ReserveRankRequest constant in a local; codes other than ALL, OTD and BS are kept as stored.
     */
    public void refreshCategory() {
        if (categoryRequest != null) {
            categoryRequest.requestCancel();
        }
        String tmp = AppPreferences.getRecommendChannelType();

        if (tmp != null) {
            if (tmp.equals("ALL")) {
                tmp = ReserveRankRequest.DEFAULT_CHTYPE;
            } else if (tmp.equals("OTD")) {
                tmp = ReserveRankRequest.CHANNEL_OTD;
            } else if (tmp.equals("BS")) {
                tmp = ReserveRankRequest.CHANNEL_BS;
            }
        }
    }

    /**
     * Cancels the current attention fetch; its callback then drops the response.
     */
    public void cancelAttentionLoad() {
        if (attentionRequest != null) {
            attentionRequest.requestCancel();
        }
    }

    /**
     * Rebuilds only while visible, with the view created and isPollingActive true; the polling
     * reset comes before the list rebuild.
     */
    @Override
    public void onLeave() {
        if(userVisible && viewReady) {

            if(isPollingActive()){
                resetPolling();
                resetItems();
            }
        }
    }

    /**
     * Asks the host to load its device list for the selected device's address, or an empty host
     * when none is selected, with type 0 and an empty message.
     */
    @Override
    public void onResumeFragment() {
        DeviceSettings item = DeviceHistory.getSelectedDevice();
        String host =  "";
        if(item != null) {
            host = item.dlnaDevice.getIpAddress();
        }
        callback.loadDeviceList(host, 0, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement Callback leaves callback null.
        if(activity instanceof RecommendFragment.Callback)
            callback = (RecommendFragment.Callback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RequestManager is fetched before populateItems, because loadGroups uses it straight
        // away.
        dataSource = RequestManager.getInstance();
        View view = inflater.inflate(R.layout.fragment_recommend_base, null);
        footerView = inflater.inflate(R.layout.layout_recommend_gguide_footer, null);
        android.support.v4.app.Fragment parent = getParentFragment();
        if(parent instanceof TvRecommendRootFragment) {
            TvRecommendRootFragment host = (TvRecommendRootFragment)parent;
            if(host.isUserVisible()) {
                // The isEmpty check keeps this path and setUserVisibleHint from adding the rows
                // twice.
                if(items.isEmpty()) {
                    populateItems();
                }
            }
        }
        recyclerView = (RecyclerView)view.findViewById(R.id.recommend_base);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new RecommendAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new LastItemFillDecoration());


		// toggle the main header and footer while the list settles after a fling
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			// True only while the outer list is settling after a fling.
			private boolean flinging = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				/* SCROLL_STATE_DRAGGING: RecyclerView is
				 * currently scrolling because user is touching the screen and
				 * moving.
				 *
				 * SCROLL_STATE_SETTLING: RecyclerView is currently
				 * scrolling because it was flung by user.
				 *
				 * SCROLL_STATE_IDLE: RecyclerView is not currently scrolling */

				super.onScrollStateChanged(recyclerView, newState);
				flinging = (newState == RecyclerView.SCROLL_STATE_SETTLING);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int deltaX, int deltaY) {

				super.onScrolled(recyclerView, deltaX, deltaY);
				if (!flinging)
					return;

				// A negative deltaY (list scrolling up) shows the header and footer, a positive
				// one hides them, and zero changes nothing; drag scrolling never gets here because
				// flinging is false then.
				if (deltaY < 0)
				{
					listener.setElementVisibility(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
					listener.setElementVisibility(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
				}

				if (deltaY > 0)
				{
					listener.setElementVisibility(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
					listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
				}
			}
		});

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // Pull distance needed before a refresh fires.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the refresh indicator at once; the reload then shows progress through the
                // rebuilt rows.
                if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);

                // Starts a crawl for the selected device's address when there is one, then
                // rebuilds the list either way.
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                if (device != null) {
                    String tmp = device.dlnaDevice.getIpAddress();
                    CrawlManager.getInstance().start(tmp);
                }
                resetItems();
            }
        });
        swipeRefresh.setEnabled(true);
        // Set last, once the adapter and listeners exist; it gates applyScrollEnabled,
        // attachScrollListener, onStart and onLeave.
        viewReady = true;
        attachScrollListener();
        return view;
    }

    /**
     * Drops the host reference and cancels all outstanding requests; responses that still arrive
     * stop at their isDetached checks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback  = null;
        for (Object object : items) {
            if (object instanceof RecommendItem) {
                RecommendItem item = (RecommendItem)object;
                if (item.request == null) {
                    continue;
                }
                item.request.requestCancel();
            } else if (object instanceof RankingItem) {
                RankingItem item = (RankingItem)object;
                if (item.request == null) {
                    continue;
                }
                item.request.requestCancel();
            } else if (object instanceof TextItem) {
                TextItem item = (TextItem)object;
                if (item.request != null) {
                    item.request.requestCancel();
                }
                item.listener = null;
            } else if(object instanceof AttentionItem) {
                AttentionItem attentionItem = (AttentionItem)object;
                for(TextItem textItem : attentionItem.items) {
                    if(textItem.request != null)
                        textItem.request.requestCancel();
                    textItem.listener = null;
                }
            }
        }

        if (groupRequest != null) {
            groupRequest.requestCancel();
        }
        if (attentionRequest != null) {
            attentionRequest.requestCancel();
        }
    }

    /**
     * Same rebuild as onLeave: only while visible, with the view created and polling active.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(userVisible && viewReady) {
            if(isPollingActive()){
                resetPolling();
                resetItems();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * On becoming visible with an empty list, fetches the RequestManager, which loadGroups needs
     * even if onCreateView has not run yet, then populates the rows and refreshes the adapter if
     * it exists; userVisible is updated last.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser) {
            if(items.isEmpty()) {
                dataSource = RequestManager.getInstance();
                populateItems();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        userVisible = isVisibleToUser;
    }

    /**
     * Public entry point for a full rebuild through resetItems.
     */
    public void reload() {
        resetItems();
    }

    /**
     * Needs viewReady and a host: asks the host for its scroll owner and, if that fragment
     * implements ScrollStateListener, stores it and sets it on every carousel registered so far,
     * while later holders take it in their constructors. Returns true whenever the view exists,
     * even when no listener was found.
     */
    public boolean attachScrollListener() {
        if(viewReady) {
            if(callback != null) {
                android.support.v4.app.Fragment fg = callback.getScrollOwner();
                if(fg instanceof CustomRecyclerView.ScrollStateListener) {
                    scrollListener = (CustomRecyclerView.ScrollStateListener)fg;
                    for(CustomRecyclerView view : carouselViews) {
                        view.setListener(scrollListener);
                    }
                }
            }
            return true;
        }
        return false;
    }
}
