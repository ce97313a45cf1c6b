/*
 * Lays out programme entries of a guide column in a RecyclerView, placing each TimeView vertically
 * from its item's data scaled by the current zoom. An item's vertical position is its block height
 * plus its group's current index. Positions and heights are stretched by the ratio of zoomed line
 * height to the default line-height dimension, using v + (int)(v * (ratio - 1)). Items are
 * appended with addItems, replaced by start time with updateItems and cleared with reset, and the
 * query methods read that same list. setZoom must be called before binding or any scaled query.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class EpgAdapter extends RecyclerView.Adapter {

	class ItemHolder extends RecyclerView.ViewHolder {
	    TextView  titleView;

		public ItemHolder(View itemView) {
			super(itemView);
	        titleView = (TextView) itemView.findViewById(R.id.text);
		}
	}

	private LayoutInflater    inflater;
	private ArrayList<EpgItem> items;
	private Activity          activity = null;
	/**
	 * Starts null and every scaled calculation dereferences it, so setZoom has to run first.
	 */
	private EpgMetrics        zoom;

	public EpgAdapter(Context context) {
		items = new ArrayList<EpgItem>();
		this.inflater = LayoutInflater.from(context);
		// Because of this cast the context must be an Activity; any other Context type throws
		// ClassCastException here.
		activity = (Activity) context;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Starts at the first item whose start time equals startTime and subtracts each following
	 * item's top value from top. It returns how many items it took to bring top to zero or below:
	 * for tops 20, 20, 20 and top 30 it returns 2. With no matching start time it returns 0.
	 */
	public int indexAt(long startTime, int top) {
		int  currentTop;
		int currentIndex = 0;

		for(int i=0;i<items.size();i++){
			if (items.get(i).getStartTime() == startTime) {
				for (int j=i;j<items.size();j++) {
					currentTop = items.get(j).getTop();
					currentIndex++;
					top -= currentTop;
					if (top <= 0) {
						return currentIndex;
					}
				}
			}
		}
		return currentIndex;
	}

	public int getOffsetOf(String startTime, int offsetThreshold) {
		float defaultSize = activity.getResources().getDimension(R.dimen.epg_line_default_size);
		float currentHeight = zoom.getZoomedLineHeight();
		long time = AppUtils.parseLong(startTime);
		EpgItem item = null;
		int top = 0;
		for(int i=0;i<items.size();i++){
			item = items.get(i);
			if (item.getStartTime() == time) {
				top = item.getBlockHeight() + item.getGroup().getCurrentIndex();
				// Scales by the zoom ratio. With a default size of 40 and a zoomed height of 60
				// the factor is 0.5, so a raw top of 100 becomes 150 before the threshold is
				// subtracted. With no matching item the result stays 0.
				top = top + (int)(top * (currentHeight / defaultSize - 1.0f));
				top -= offsetThreshold;
				break;
			}
		}
		return top;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((ItemHolder)viewHolder, position);
	}

	public void layoutItem(TimeView target, int position) {
		EpgItem item = items.get(position);
		int top = item.getBlockHeight() + item.getGroup().getCurrentIndex();
		int height = item.getDuration();
		float currentMetrics = zoom.getZoomedLineHeight();
		float defaultMetrics = activity.getResources().getDimension(R.dimen.epg_line_default_size);
		float weight = currentMetrics / defaultMetrics;
		weight = weight - 1.0f;
		int y = top + (int) (top * weight);
		int h = height + (int) (height * weight);
		target.setLayoutY(y);
		target.setLayoutHeight(h);

		// LayoutParamsの高さも合わせて更新する
		ViewGroup.LayoutParams params = target.getLayoutParams();
		// The params height is zoomed line height times the item's top value, not the scaled
		// duration set as the layout height above.
		params.height = (int) (currentMetrics * (float) item.getTop());
		target.setLayoutParams(params);
	}

	public void setZoom(EpgMetrics zoom) {
		this.zoom = zoom;
	}

	public void bindItem(ItemHolder holder, int position) {
		populateItem(holder, position);
	}

	public void addItems(ArrayList<EpgItem> newItems) {
		int itemCount = items.size();
		items.addAll(newItems);
		// Notifying only the appended range, starting at the old size, leaves existing rows bound.
		notifyItemRangeInserted(itemCount, newItems.size());
	}

	public void populateItem(ItemHolder target, int position) {
		TimeView timeView = (TimeView) target.itemView;
		float currentMetrics = zoom.getZoomedLineHeight();
		EpgItem item = items.get(position);
		String title = item.getTitle();
		// A title starting with "0" is cut to its next three characters, so "0930" shows as "930".
		// Such a title needs at least four characters or substring throws.
		if(title.substring(0,1).equals("0")){
			title = title.substring(1,4);
		}

		target.titleView.setText(title);
		target.titleView.setHeight((int) (currentMetrics * (float) item.getTop()));

		int top = item.getBlockHeight() + item.getGroup().getCurrentIndex();
		int left = 0;
		// The item's height value is used as the view width.
		int width = item.getHeight();
		int height = item.getDuration();
		long startTime = item.getStartTime();
		float defaultMetrics = activity.getResources().getDimension(R.dimen.epg_line_default_size);
		float weight = currentMetrics / defaultMetrics;
		weight = weight - 1.0f;
		int y = top + (int) (top * weight);
		int h = height + (int) (height * weight);
		timeView.setLayoutX(left);
		timeView.setLayoutY(y);
		timeView.setLayoutWidth(width);
		timeView.setLayoutHeight(h);
		timeView.setStartDateTimeVal(startTime);

		// LayoutParamsの幅と高さも合わせて更新する
		ViewGroup.LayoutParams params = timeView.getLayoutParams();
		params.width  = width;
		params.height = h;
		timeView.setLayoutParams(params);
	}

	public void updateItems(ArrayList<EpgItem> newItems) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		EpgItem item = null;
		for (int i=0;i<newItems.size();i++) {
			item = newItems.get(i);
			for (int j=0;j<items.size();j++) {
				if (items.get(j).getStartTime() == item.getStartTime()) {
					// Replaces the first item with the same start time in place. New items without
					// a match are dropped, and each replaced index gets its own change
					// notification.
					items.remove(j);
					items.add(j, item);
					indexes.add(j);
					break;
				}
			}
		}
		for (int i=0;i<indexes.size();i++) {
			notifyItemChanged(indexes.get(i));
		}
	}

	public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.epg_timeview_item, parent, false);
		ItemHolder itemHolder = new ItemHolder(view);
		return itemHolder;
	}

	public ArrayList<Integer> findVisibleItems(int currentTop, int visibleAreaHeight) {
		EpgItem item;
		int top;
		int duration;
		ArrayList<Integer> elements = new ArrayList<Integer>();
		float currentMetrics = zoom.getZoomedLineHeight();
		float defaultMetrics = activity.getResources().getDimension(R.dimen.epg_line_default_size);

		for (int i=0;i<items.size();i++) {
			item = items.get(i);
			top = item.getBlockHeight() + item.getGroup().getCurrentIndex();
			float weight = currentMetrics / defaultMetrics;
			weight = weight - 1.0f;
			top = top + (int) (top * weight);
			duration = item.getDuration();
			duration = duration + (int) (duration * weight);

			// Items above the first one spanning currentTop are skipped. After that every item is
			// collected until one spans the bottom edge, which is added and ends the scan. With
			// scaled spans 0-100, 100-200 and 200-300, currentTop 150 and height 100, the result
			// is [1, 2].
			if (top <= currentTop && top + duration >= currentTop) {
				elements.add(i);
			} else {
				if (elements.size() == 0) {
					continue;
				}
				if (top <= currentTop + visibleAreaHeight && top + duration >= currentTop + visibleAreaHeight) {
					elements.add(i);
					break;
				}
				elements.add(i);
			}
		}
		return elements;
	}

	public void reset() {
		items.clear();
		notifyDataSetChanged();
	}

	public int getFirstOffset() {
		int height = 0;
		if (items.size() > 0) {
			float defaultSize = activity.getResources().getDimension(R.dimen.epg_line_default_size);
			float currentSize = zoom.getZoomedLineHeight();
			EpgItem item = items.get(0);
			height = item.getBlockHeight() + item.getGroup().getCurrentIndex();
			height = height + (int)(height * (currentSize / defaultSize - 1.0f));
		}
		return height;
	}

	public int getTotalHeight() {
		int height = 0;
		if (items.size() > 0) {
			float defaultSize = activity.getResources().getDimension(R.dimen.epg_line_default_size);
			float currentSize = zoom.getZoomedLineHeight();
			EpgItem item = items.get(items.size() - 1);
			height = item.getBlockHeight() + item.getGroup().getCurrentIndex();
			// Total height is the last item's scaled top plus its scaled duration, so it depends
			// on the last item ending lowest.
			height = height + (int)(height * (currentSize / defaultSize - 1.0f)) + item.getDuration() + (int)(item.getDuration() * (currentSize / defaultSize - 1.0f));
		}
		return height;
	}

}
