/*
 * Picks either a group or one group's category from a RecyclerView, depending on mode; showGroups
 * and showCategories switch the mode, take the list to show and refresh the adapter. On each bind,
 * the adapter reads the stored selection from AppPreferences to place the check mark. A row tap
 * writes the new key to AppPreferences, rebinds the old and new rows and sends display labels to
 * the listener. In group mode, choosing a group also resets the stored category to that group's
 * first item. Both show methods need the title, list and adapter created in onCreateView and
 * onViewCreated.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.ItemGroup;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class GroupCategorySettingFragment extends Fragment
{
    /**
     * Both callbacks carry display text (summary or value), never the stored keys.
     */
    public interface GroupCategoryListener
    {
        void onCategorySelected(String category);
        void onGroupSelected(String group, String category);
    }

    /**
     * These values also serve as the adapter's view type.
     */
    private final int MODE_GROUP_SELECTION    = 0;
    private final int MODE_CATEGORY_SELECTION = 1;

    private TextView       titleText;
    private RecyclerView   list;

    private int    mode       = MODE_GROUP_SELECTION;
    /**
     * Hold the lists passed to showGroups and showCategories as given, so the caller's later
     * changes to those lists show up here.
     */
    private ArrayList<ItemGroup> groups     = new ArrayList();
    private ArrayList<ItemGroup.Item> categories = new ArrayList();

    /**
     * Cleared in onDetach so row taps after detaching report nothing.
     */
    GroupCategoryListener listener            = null;

    public void setListener(GroupCategoryListener listener)
    {
            this.listener = listener;
    }

    /**
     * Switches to group mode and swaps in the list; titleText and the adapter must already exist
     * or this fails.
     */
    public void showGroups(ArrayList<ItemGroup> groupItems)
    {
        mode = MODE_GROUP_SELECTION;
        groups = groupItems;
        titleText.setText(R.string.recommend_group_setting_title);
        // Rebinds every row, which also recomputes each check mark from the stored preference.
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Switches to category mode over one group's items; the listener then receives
     * onCategorySelected.
     */
    public void showCategories(ArrayList<ItemGroup.Item> categoryItems)
    {
        mode = MODE_CATEGORY_SELECTION;
        categories = categoryItems;
        titleText.setText(R.string.recommend_category_setting_title);
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_group_category_attention_setting, null);

        titleText = root.findViewById(R.id.setting_title);
        list      = root.findViewById(R.id.setting_list);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created once; its item count and rows follow whichever mode and list are current when it
        // binds.
        list.setAdapter(new GroupCategoryAdapter(getActivity()));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    private class GroupCategoryViewHolder extends RecyclerView.ViewHolder
    {
        private View      rowView;
        private TextView  nameText;
        private ImageView checkImage;

        public GroupCategoryViewHolder(View itemView)
        {
            super(itemView);
            rowView    = itemView.findViewById(R.id.group_category_layout);
            nameText   = itemView.findViewById(R.id.group_category_name);
            checkImage = itemView.findViewById(R.id.group_category_check_img);
        }
    }

    private class GroupCategoryAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context   = null;

        public GroupCategoryAdapter(Context ctx)
        {
            context = ctx;
        }

        /**
         * Returns the index of key in the active list, or -1 when absent or key is null. Example:
         * group titles [A, B, C] with key B give 1.
         */
        private int findPosition(String key)
        {
            if (mode == MODE_GROUP_SELECTION)
            {
                for (int i = 0; i < groups.size(); i++)
                {
                    if (groups.get(i).title.equals(key))
                    {
                        return i;
                    }
                }
            }
            else if (mode == MODE_CATEGORY_SELECTION)
            {
                for (int i = 0; i < categories.size(); i++)
                {
                    if (categories.get(i).key.equals(key))
                    {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public int getItemCount()
        {
            // The count follows the active mode, so a switch plus notifyDataSetChanged shows the
            // other list.
            if (mode == MODE_GROUP_SELECTION)
                return groups.size();
            else if (mode == MODE_CATEGORY_SELECTION)
                return categories.size();

            return 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row in a mode shares one type; both types inflate the same cell layout.
            return mode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Uses the context passed in onViewCreated, the hosting activity.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemLayout = inflater.inflate(R.layout.group_category_cell, parent, false);

            return new GroupCategoryViewHolder(itemLayout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final GroupCategoryViewHolder vhg = (GroupCategoryViewHolder)holder;

            if (mode == MODE_GROUP_SELECTION)
            {
                // 推薦通知グループ選択
                final String currentGroup = AppPreferences.getRecommendAttentionGroup();
                final ItemGroup group = groups.get(position);

                vhg.nameText.setText(group.summary);
                if (group.title.equals(currentGroup))
                {
                    vhg.checkImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    vhg.checkImage.setVisibility(View.INVISIBLE);
                }

                vhg.rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String storedGroup = AppPreferences.getRecommendAttentionGroup();
                        // Tapping the already checked group writes nothing, rebinds nothing and
                        // calls no listener, so the host's changed flag stays as it was.
                        if (group.title.equals(storedGroup))
                            return;                 // 選択が変わらない時は何もしない

                        // 古い選択を戻す
                        int oldPos = findPosition(storedGroup);

                        // 新しい選択と、カテゴリを設定する
                        AppPreferences.setRecommendAttentionGroup(group.title);
                        // The category is reset to the group's first item, and that item's value
                        // is the label sent to onGroupSelected.
                        AppPreferences.setRecommendAttentionCategory(group.items.get(0).key);

                        // チェックを操作する
                        if (oldPos >= 0 && oldPos < groups.size())
                        {
                            notifyItemChanged(oldPos);
                        }
                        // position is the value captured when this row was bound.
                        notifyItemChanged(position);

                        // リスナーに通知
                        if (listener != null)
                        {
                            listener.onGroupSelected(group.summary, group.items.get(0).value);
                        }
                    }
                });
            }
            else if (mode == MODE_CATEGORY_SELECTION)
            {
                // 推薦通知カテゴリ選択
                String currentCategory = AppPreferences.getRecommendAttentionCategory();
                // Categories are matched by key, but the row shows value.
                final ItemGroup.Item category = categories.get(position);

                vhg.nameText.setText(category.value);
                if (category.key.equals(currentCategory))
                {
                    vhg.checkImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    vhg.checkImage.setVisibility(View.INVISIBLE);
                }

                vhg.rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String storedCategory = AppPreferences.getRecommendAttentionCategory();
                        // Tapping the already checked category returns before any write or
                        // callback.
                        if (category.key.equals(storedCategory))
                            return;                 // 選択が変わらない時は何もしない

                        // 古い選択を戻す
                        int oldPos  = findPosition(storedCategory);

                        // 新しい選択を設定する
                        AppPreferences.setRecommendAttentionCategory(category.key);

                        // チェックを操作する
                        if (oldPos >= 0 && oldPos < categories.size())
                        {
                            notifyItemChanged(oldPos);
                        }
                        notifyItemChanged(position);

                        // リスナーに通知
                        if (listener != null)
                        {
                            listener.onCategorySelected(category.value);
                        }
                    }
                });
            }
        }
    }
}
