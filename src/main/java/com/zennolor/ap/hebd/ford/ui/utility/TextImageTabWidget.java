/*
 * Builds a tab view from a layout holding a label and an icon, and lets the icon be changed later.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class TextImageTabWidget extends FrameLayout {

	ImageView iconView = null;
	
	public TextImageTabWidget(Context context) {
		super(context);
	}

	public TextImageTabWidget(Context context, String text, int iconId) {
		this(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.layout_main_tabwidget, null);
		TextView textView = (TextView)v.findViewById(R.id.textview);
		iconView = (ImageView)v.findViewById(R.id.imageview);
		textView.setText(text);
		iconView.setImageResource(iconId);
		addView(v);
	}
	
	/**
	 * Works only on instances built with the text-and-icon constructor, since that is the only one
	 * that assigns iconView.
	 */
	public void setIconResource(int iconId){
		iconView.setImageResource(iconId);
	}

}
