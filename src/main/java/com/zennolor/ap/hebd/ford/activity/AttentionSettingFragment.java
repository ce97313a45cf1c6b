/*
 * Shows the currently stored attention group and category, loads the group list through
 * RequestManager once the view exists, and lets the user open a GroupCategorySettingFragment child
 * in R.id.container to pick a group or a category from that list. The child writes each choice to
 * AppPreferences and reports the display labels back through categoryListener, which updates both
 * labels and sets changed. groupCategoryFragment doubles as the "child is open" flag, so only one
 * child exists at a time. The back button first closes an open child; only when none is open does
 * it cancel the load and report sectionKey and changed to a hosting activity that implements
 * AttentionSettingListener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.ItemGroup;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class AttentionSettingFragment extends Fragment implements View.OnClickListener
{
    /**
     * Filled only by a successful loadSettings; until then the picker opens on an empty list.
     */
    ArrayList<ItemGroup> groupItems = new ArrayList();

    private View                 groupSettingButton;
    private TextView             groupSettingText;
    private View                 categorySettingButton;
    private TextView             categorySettingText;
    private ImageView            backImage;
    private View                 progressView;

    /**
     * Set to true by any selection callback and never reset, so it stays true even if the user
     * later picks the original values again.
     */
    private boolean changed = false;
    /**
     * Read from the "SectionKey" argument, -1 when absent, and handed back unchanged to
     * closePendingHost.
     */
    private int     sectionKey = -1;

    private long lastClickTime         = 0;
    /**
     * isClickAllowed rejects a tap within this many milliseconds of the last accepted one.
     */
    private long clickIntervalMillis = 500;      // ダブルタップ判定

    private AttentionSettingListener  listener        = null;
    /**
     * Non-null exactly while a child picker is attached; the show methods return early and
     * closeSettings closes only the child while it is set.
     */
    private GroupCategorySettingFragment groupCategoryFragment = null;

    /**
     * The hosting activity receives this call once closeSettings runs with no child open.
     */
    public interface AttentionSettingListener
    {
        void closePendingHost(int sectionKey, boolean changed);
    }

    /**
     * グループ・カテゴリ設定完了リスナー
     */
    private GroupCategorySettingFragment.GroupCategoryListener   categoryListener = new GroupCategorySettingFragment
      .GroupCategoryListener()
    {
        // Comes from category mode with a category label, so only the category text changes.
        @Override
        public void onCategorySelected(final String category)
        {
            categorySettingText.setText(category);
            changed = true;
        }

        // The child has already reset the stored category to the chosen group's first item, so
        // both labels must change together.
        @Override
        public void onGroupSelected(final String group, final String category)
        {
            groupSettingText.setText(group);
            categorySettingText.setText(category);
            changed = true;
        }
    };

    private RequestManager   settings       = RequestManager.getInstance();
    private AsyncRequestTask pendingRequest = null;


    /**
     * Opens the picker in group mode over the shared groupItems list; a second call while a child
     * is open does nothing.
     */
    private void showGroupSettings()
    {
        if (groupCategoryFragment != null)
            return;

        groupCategoryFragment = new GroupCategorySettingFragment();
        FragmentManager     fragMgr     = getChildFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();

        transaction.add(R.id.container, groupCategoryFragment);
        transaction.commit();
        // Runs the add at once so the child's onCreateView and onViewCreated have set its title,
        // list and adapter before showGroups uses them.
        fragMgr.executePendingTransactions();

        // The child keeps this same list object, so refilling groupItems later changes what the
        // child reads.
        groupCategoryFragment.showGroups(groupItems);
        groupCategoryFragment.setListener(categoryListener);
    }

    private void showCategorySettings()
    {
        if (groupCategoryFragment != null)
            return;

        groupCategoryFragment = new GroupCategorySettingFragment();
        FragmentManager     fragMgr     = getChildFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.add(R.id.container, groupCategoryFragment);
        transaction.commit();
        fragMgr.executePendingTransactions();

        // Finds the stored group by title; if none matches (stored value null, or list still
        // empty), the loop ends without calling showCategories or setListener, and the child shows
        // an empty group list.
        String groupKey = AppPreferences.getRecommendAttentionGroup();
        for (int i = 0; i < groupItems.size(); i++)
        {
            ItemGroup group = groupItems.get(i);
            if (group.title.equals(groupKey))
            {
                groupCategoryFragment.showCategories(groupItems.get(i).items);
                groupCategoryFragment.setListener(categoryListener);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_tv_record_recommend_attention_setting, null);

        Bundle args = getArguments();
        if (args != null)
        {
            // The same key and default are read by RecordRecommendSettingFragment.
            sectionKey = args.getInt("SectionKey", -1);
        }

        final TextView titleText = root.findViewById(R.id.header_title_text);
        titleText.setText(getString(R.string.recommend_setting_title_attention));

        groupSettingButton = root.findViewById(R.id.change_group_setting);
        groupSettingButton.setOnClickListener(this);
        groupSettingText = root.findViewById(R.id.recommend_group_setting);

        categorySettingButton = root.findViewById(R.id.change_category_setting);
        categorySettingButton.setOnClickListener(this);
        categorySettingText = root.findViewById(R.id.recommend_category_setting);

        // The host is notified only if the activity implements the interface; otherwise closing
        // reports to no one.
        if (getActivity() instanceof AttentionSettingListener)
            listener = (AttentionSettingListener)getActivity();

        backImage = root.findViewById(R.id.back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares lastClickTime with onClick, so the back tap and the two setting buttons
                // throttle each other.
                if (!isClickAllowed())
                    return;
                closeSettings();
            }
        });

        progressView = root.findViewById(R.id.progress_loading);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Started here rather than in onCreateView so the label and progress views are already
        // assigned when the callback runs.
        loadSettings();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so a closeSettings after detaching notifies nothing.
        listener = null;
    }

    /**
     * Returns true when it only closed the child picker, and false after it cancelled the load and
     * notified the host.
     */
    public boolean closeSettings()
    {
        if  (groupCategoryFragment != null)
        {
            // サブ画面が表示されている時は、サブ画面のみ閉じる
            FragmentManager     fragMgr     = getChildFragmentManager();
            FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.remove(groupCategoryFragment);
            transaction.commit();
            fragMgr.executePendingTransactions();

            // Detached from categoryListener so a late row tap in the removed child no longer
            // updates labels or changed.
            groupCategoryFragment.setListener(null);
            groupCategoryFragment = null;
            return true;
        }

        if (pendingRequest != null)
        {
            // Cancels a load that may still be running and drops the reference; a second close
            // finds null and skips this.
            pendingRequest.requestCancel();
            pendingRequest = null;
        }

        // 完了リスナーを通知
        if (listener != null)
        {
            final boolean changes = changed;
            listener.closePendingHost(sectionKey, changes);
        }

        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (!isClickAllowed())
            return;

        // Only the two setting buttons are handled; any other id falls through with no effect.
        switch (v.getId())
        {
            case R.id.change_group_setting:
                showGroupSettings();
                break;

            case R.id.change_category_setting:
                showCategorySettings();
                break;
        }
    }

    /**
     * Example: a tap accepted at 1000 ms sets lastClickTime to 1000; a tap at 1500 fails the
     * strict check and returns false, one at 1501 is accepted. Rejected taps do not move
     * lastClickTime, so the window counts from the last accepted tap.
     */
    private boolean isClickAllowed()
    {
        long currentTime = System.currentTimeMillis();
        if (currentTime > lastClickTime + clickIntervalMillis)
        {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    private void loadSettings()
    {
        // Shown before the request and hidden on every path of the callback, including a non-1
        // result.
        progressView.setVisibility(View.VISIBLE);

        pendingRequest = settings.requestCategoryList(new RequestManager.ContactCallback()
        {
            @Override
            public void onSettingsLoaded(int resultCode, String status, String errorCode, String errorMessage, ArrayList<ItemGroup> groups)
            {
                // Only resultCode 1 updates the list and labels; any other code just hides the
                // progress view.
                if (resultCode == 1)
                {
                    // An empty list leaves groupItems and both labels as they were.
                    if (groups.size() == 0)
                    {
                        progressView.setVisibility(View.GONE);
                        return;
                    }

                    String prevGroup = AppPreferences.getRecommendAttentionGroup();
                    String currentGroup;
                    String currentCategory;

                    // 現在設定されているグループとカテゴリを取得し、存在しない場合はリストの先頭に置き換えて保存する
                    ItemGroup nowGroup = null;

                    // 現在設定されているグループを探す
                    if (prevGroup != null)
                    {
                        // Groups are matched by title, while the label shows summary; title is
                        // what AppPreferences stores.
                        for (ItemGroup group : groups)
                        {
                            if (group.title.equals(prevGroup))
                            {
                                nowGroup = group;
                                break;
                            }
                        }
                    }
                    if (nowGroup != null)
                    {
                        currentGroup = nowGroup.summary;

                        // 現在設定されているグループのカテゴリを探す
                        String prevCategory = AppPreferences.getRecommendAttentionCategory();
                        ItemGroup.Item nowCategory = null;
                        for (ItemGroup.Item category : nowGroup.items)
                        {
                            if (category.key.equals(prevCategory))
                            {
                                nowCategory = category;
                                break;
                            }
                        }
                        // When the stored category key is not in the matched group, the group's
                        // first item is stored and shown instead.
                        if (nowCategory == null)
                        {
                            // 現在設定されているカテゴリが見つからなかった
                            AppPreferences.setRecommendAttentionCategory(nowGroup.items.get(0).key);

                            currentCategory = nowGroup.items.get(0).value;
                        }
                        else
                        {
                            // 現在設定されているグループとカテゴリが見つかった
                            currentCategory = nowCategory.value;
                        }
                    }
                    else
                    {
                        // 現在設定されているグループが見つからなかった
                        AppPreferences.setRecommendAttentionGroup(groups.get(0).title);
                        AppPreferences.setRecommendAttentionCategory(groups.get(0).items.get(0).key);

                        // Both preferences were just reset to the first group and its first item,
                        // so the labels show those.
                        currentGroup = groups.get(0).summary;
                        currentCategory =  groups.get(0).items.get(0).value;
                    }
                    // Cleared and refilled in place rather than replaced, so a child holding this
                    // list reference sees the new items.
                    groupItems.clear();

                    for (ItemGroup group : groups)
                    {
                        groupItems.add(group);
                    }
                    // Labels show the group's summary and the category's value, while
                    // AppPreferences keeps title and key.
                    groupSettingText.setText(currentGroup);
                    categorySettingText.setText(currentCategory);
                }
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
