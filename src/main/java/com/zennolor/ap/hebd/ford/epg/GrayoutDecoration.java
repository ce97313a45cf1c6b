/*
 * Paints one grey rectangle over the whole RecyclerView, beneath its item views. It does this
 * whenever the adapter reports at least one item, or always once setForceGrayout(true) is called.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import com.zennolor.dokodemodiga.R;

public class GrayoutDecoration extends RecyclerView.ItemDecoration {
    private Paint   paint;
    private Context context;
	private boolean forceGrayout = false;

    public GrayoutDecoration(Context context) {
    	this.context = context;
    	paint = new Paint();
    	paint.setColor(ContextCompat.getColor(this.context, R.color.epg_grayout));
    }

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// 状態の件数が1以上か強制グレーアウト指定のときは全体をグレーアウトする
		if (state.getItemCount() > 0 || forceGrayout) {
	    	c.drawRect(0, 0, parent.getWidth(), parent.getHeight(), paint);
		}
	}

	/**
	 * Takes effect on the next draw pass; this method does not invalidate the view.
	 */
	public void setForceGrayout(boolean grayout) {
		forceGrayout = grayout;
	}
}
