/*
 * Lists print service links with one selectable check per row and a trailing description row, and
 * reports the chosen link to a Listener. setData must run before the view is built, because
 * onCreateView creates the adapter and refreshItems then announces the links already stored.
 * Tapping a row selects that link and clears the rest. When the exit slide for a close transition
 * is created, the selected link, or null, goes to onItemSelected. The back button calls
 * onBackPressed.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.model.AlbumLink;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class PrintServiceSelectFragment extends BaseFragment {
	public interface Listener {
		void onBackPressed();

		void onItemSelected(AlbumLink link);
	}

	private ImageView backButton;
	private RecyclerView recyclerView;
	private PrintServiceAdapter adapter;
	private int width = 0;
	/**
	 * Backing list for the adapter; positions 0 to size-1 are links, and position size is the
	 * description row.
	 */
	private ArrayList<AlbumLink> items = new ArrayList<>();
	private Listener listener = null;

	public static PrintServiceSelectFragment newInstance() {
		return new PrintServiceSelectFragment();
	}

	private void refreshItems() {
		// Calls notifyItemRangeInserted only when there is at least one link.
		if (items.size() > 0) {
			adapter.notifyItemRangeInserted(0, items.size());
		}
	}

	/**
	 * Marks only the link at index as selected and redraws the list; an index of -1, returned by
	 * getAdapterPosition when the row is detached, clears every selection.
	 */
	private void selectItem(int index) {
		for (int i = 0; i < items.size(); ++i) {
			AlbumLink link = items.get(i);
			link.selected = i == index;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the first selected link, or null when none is selected or the list is empty.
	 */
	private AlbumLink getSelectedItem() {
		for (AlbumLink link : items) {
			if (link.selected) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Appends rather than replaces, so calling this twice lists the links twice.
	 */
	public void setData(Listener listener, ArrayList<AlbumLink> links) {
		this.listener = listener;
		this.items.addAll(links);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", width, 0);
				animator.setDuration(200);
				return animator;
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (!enter) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", 0, width);
				animator.setDuration(200);
				// The selection is reported when the close animator is built, before it plays, and
				// only if a listener is still attached.
				if (listener != null) {
					listener.onItemSelected(getSelectedItem());
				}
				return animator;
			}
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo_select_network_print_service, container, false);
		// Container width used as the off-screen x for the slide; with width 720, the view moves
		// from 720 to 0 on open and 0 to 720 on close.
		width = container.getWidth();
		backButton = (ImageView) view.findViewById(R.id.back_button);
		backButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onBackPressed();
			}
		});
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		((android.support.v7.widget.SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		adapter = new PrintServiceAdapter();
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(llm);
		recyclerView.setAdapter(adapter);

		refreshItems();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	/**
	 * Holds the trailing description row, whose text is set in onBindViewHolder.
	 */
	private class TextViewHolder extends RecyclerView.ViewHolder {
		TextView text;

		TextViewHolder(View v) {
			super(v);
			text = (TextView) v.findViewById(R.id.textview);
		}
	}

	/**
	 * Holds a link row; a click selects the row's current adapter position in the outer fragment.
	 */
	private class NetworkPrinterViewHolder extends RecyclerView.ViewHolder {
		TextView text;
		ImageView selectedCheck;
		ImageView infoImage;

		NetworkPrinterViewHolder(View v) {
			super(v);
			text = (TextView) v.findViewById(R.id.select_str);
			infoImage = (ImageView) v.findViewById(R.id.info_image);
			selectedCheck = (ImageView) v.findViewById(R.id.image_view);
			v.setOnClickListener(v1 -> {
				int pos = getAdapterPosition();
				PrintServiceSelectFragment.this.selectItem(pos);
			});
		}
	}

	private class PrintServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater inflater;

		public PrintServiceAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getItemCount() {
			// One extra row beyond the links for the description, so an empty list still shows one
			// row.
			return items.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < items.size()) {
				return 1;
			} else if (position == items.size()) {
				return 2;
			}
			return -1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case 1:
					return new NetworkPrinterViewHolder(inflater.inflate(R.layout.select_network_print_cell, parent, false));
				case 2:
					return new TextViewHolder(inflater.inflate(R.layout.recycler_text_cell, parent, false));
			}
			// Null is returned for any view type other than 1 or 2.
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			switch (getItemViewType(position)) {
				case 1: {
					NetworkPrinterViewHolder cell = (NetworkPrinterViewHolder) holder;
					AlbumLink link = items.get(position);
					if (link == null) {
						return;
					}
					cell.text.setText(link.label);
					// The info icon appears only when extra is non-null and non-empty; tapping it
					// opens extra as a URI with ACTION_VIEW.
					boolean enabled = link.extra != null && !link.extra.equals("");
					cell.infoImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
					cell.infoImage.setOnClickListener(view -> {
						Uri uri = Uri.parse(link.extra);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					});
					// INVISIBLE rather than GONE keeps the row layout the same whether or not the
					// check is shown.
					cell.selectedCheck.setVisibility(link.selected ? View.VISIBLE : View.INVISIBLE);
					break;
				}
				case 2: {
					TextViewHolder cell = (TextViewHolder) holder;
					cell.text.setText(getString(R.string.select_print_service_description));
					break;
				}
            }
        }
    }
}
