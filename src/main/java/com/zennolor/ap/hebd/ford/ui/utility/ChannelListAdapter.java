/*
 * Adapts a list of ContentInfo channels to RecyclerView rows, each with a broadcast-type icon or
 * service logo, the channel number and the service name. One row at a time is marked selected, by
 * its position. A tap records the new position and rebinds the old and the new row so the
 * highlight moves. The list is held by reference, so the caller must notify the adapter after
 * changing it or after calling setChannels or setSelectedPosition.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * channel list adapter
 * チャンネル一覧用アダプタ
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * bind.
     */
    ArrayList<ContentInfo> channels;
    /**
     * Defaults to 0, so the first row shows as selected until another position is set.
     */
    int selectedPosition;

    public ChannelListAdapter(ArrayList<ContentInfo> channels) {
        this.channels = channels;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        // subInput picks the type icon; null or an unknown value leaves imageRes at -1, which
        // gives the loading placeholder with color 0.
        ContentInfo ch = channels.get(position);
        int imageRes = -1;
        if (ch.subInput != null) {
            switch (ch.subInput) {
                case "arib_bs":
                    imageRes = R.drawable.icn_bs;
                    break;
                case "arib_cs":
                    imageRes = R.drawable.icn_cs;
                    break;
                case "arib_terr":
                    imageRes = R.drawable.icn_chid;
                    break;
                case "arib_4k":
                    imageRes = R.drawable.icn_4k;
                    break;
                default:
            }
        }
        if (imageRes == -1) {
            holder.channelImage.showPlaceholder(R.drawable.icn_loading, 0);
        }
        else {
            // When a type icon is known, a service logo URL is loaded if one is set, and the type
            // icon and color are passed along with it; otherwise the type icon alone is shown.
            int color = ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.cast_mode_font_color);
            if(ch.serviceLogoUrl != null && !ch.serviceLogoUrl.isEmpty()) {
                holder.channelImage.loadImage(ch.serviceLogoUrl, imageRes, color);
            }
            else {
                holder.channelImage.showPlaceholder(imageRes, color);
            }
        }
        holder.numberText.setText(ch.chNumber);
        holder.nameText.setText(ch.serviceName);

        // Both branches must set the state, because recycled holders keep the selection state of
        // the row they last showed.
        if (selectedPosition == position) {
            holder.container.setSelected(true);
        }
        else {
            holder.container.setSelected(false);
        }
    }

    /**
     * Swaps the list without notifying, so the caller has to trigger a refresh.
     */
    public void setChannels(ArrayList<ContentInfo> channels) {
        this.channels = channels;
    }

    @Override
    public long getItemId(int position) {
        ContentInfo ch = channels.get(position);
        // tsId is read as hexadecimal and chNumber as decimal, then the two are summed: for
        // example tsId "4010" gives 16400, plus chNumber "101" gives 16501.
        return Long.parseLong(ch.tsId, 16) + Long.parseLong(ch.chNumber);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.player_cast_channel_item, parent, false);
        final ChannelViewHolder holder = new ChannelViewHolder(itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the tapped position and rebinds the old and the new row.
                int pos = holder.getAdapterPosition();
                selectPosition(pos);
            }
        });
        return holder;
    }

    /**
     * Notifies the old position before overwriting it, so both the previously selected row and the
     * new one are rebound.
     */
    public void selectPosition(int pos) {
        notifyItemChanged(selectedPosition);
        selectedPosition = pos;
        notifyItemChanged(pos);
    }

    /**
     * Sets the position without notifying, so it fits use before the list is first shown.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * channel list holder
     * チャンネル一覧用ビューホルダ
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public WebImageView channelImage;
        public TextView recordingText;
        public TextView numberText;
        public TextView nameText;

        public ChannelViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.channel_items);
            channelImage = (WebImageView) view.findViewById(R.id.channel_image);
            recordingText = (TextView) view.findViewById(R.id.channel_recording);
            numberText = (TextView) view.findViewById(R.id.channel_number);
            nameText = (TextView) view.findViewById(R.id.channel_name);
        }
    }
}
