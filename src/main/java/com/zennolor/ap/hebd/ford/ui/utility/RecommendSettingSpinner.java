package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * Spinner of KeyValue items wrapped in a layout. Each row shows the item's key, and a click
 * anywhere on the wrapper opens the spinner.
 */
public class RecommendSettingSpinner extends LinearLayout {

	// view
	private Spinner spinner = null;

	// adapter
	ArrayAdapter<KeyValue> adapter;

	// array of items
	private ArrayList<KeyValue> items = new ArrayList<KeyValue>();

	/**
	 * constructor
	 */
	public RecommendSettingSpinner(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * constructor
	 */
	public RecommendSettingSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * constructor
	 */
	public RecommendSettingSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * inflate layout and set up spinner with its adapter
	 */
	private void initView(final Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recommend_setting_spinner, this);

		spinner = (Spinner)findViewById(R.id.spinner);
		// The adapter is backed by items itself, so setArray must edit this list in place rather
		// than replace it.
		adapter = new ArrayAdapter<KeyValue>(context, R.layout.layout_recommend_setting_spinner_item, items) {
			@Override
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            TextView tv = (TextView) super.getDropDownView(position, convertView,parent);
	            // Shows getKey() instead of the toString() text ArrayAdapter uses by default.
	            tv.setText(getItem(position).getKey());
	            return tv;
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            TextView tv = (TextView)super.getView(position, convertView,parent);
	            tv.setText(getItem(position).getKey());
	            return tv;
	        }
		};
			
		adapter.setDropDownViewResource(R.layout.layout_recommend_setting_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// event listener for clicking
        setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards clicks on the wrapper so the whole area opens the dropdown.
				spinner.performClick();
			}
        });
	}

	/**
	 * get item
	 * @param position position of item
	 * @return item found
	 */
	public KeyValue getItem(int position) {
		return this.adapter.getItem(position);
	}

	/**
	 * get position of selected item
	 * @return position of selected item
	 */
	public int getSelectionedItemPosition() {
		// Returns AdapterView.INVALID_POSITION (-1) when nothing is selected.
		return this.spinner.getSelectedItemPosition();
	}

	/**
	 * Set item array to view
	 * @param array item array to set
	 */
	public void setArray(final ArrayList<KeyValue> array) {
		// Copying into the existing list keeps the adapter's reference valid; the caller's list
		// itself is not kept.
		this.items.clear();
		this.items.addAll(array);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * set selected item
	 * @param position position of item
	 */
	public void setSelection(int position) {
		this.spinner.setSelection(position);
	}

	/**
	 * set event listener
	 * @param l event listener
	 */
	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener l) {
		this.spinner.setOnItemSelectedListener(l);
	}

    public KeyValue getItemAt(int position) {
        return getItem(position);
    }

    public KeyValue getOption(int position) {
        return getItem(position);
    }
}
