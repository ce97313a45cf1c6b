/*
 * Replaces SeekBar's touch handling with relative scrubbing: each move shifts the progress by the
 * finger's horizontal travel, scaled down once the finger strays far enough above or below the
 * bar, and reports through the listener stored by setOnSeekBarChangeListener. It also draws
 * chapter marks as small circles, after setDuration and setChapterList have supplied the duration
 * and a thinned list of chapter times, but only while MediaPlayerManager's player mode is 1 or
 * playback is allowed.
 */
package com.zennolor.app.hebd.ford;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * SeekBar "scrub" drag behavior.
 *
 */
public class ScrubSeekBar extends SeekBar {
	/**
	 * lastX holds the previous event's x so each move uses only the travel since then; scrubOrigin
	 * keeps the progress as a float so fractional steps accumulate instead of being lost to
	 * rounding.
	 */
	int lastX = 0;

	float scrubOrigin = 0;
	/**
	 * Larger values strengthen the vertical slow-down; at 1.75 the factor drops from 1 to about
	 * (1/1.75)² ≈ 0.33 right at the threshold.
	 */
	float dragDamping = 1.75f;

	private ArrayList<Integer> chapterList;	
	private int duration;	
	private Paint tickPaint;	
	/**
	 * Radius in pixels of each chapter circle.
	 */
	private final int tickMargin = 3;	
	/**
	 * Minimum spacing in dp between marks, converted to the duration's units in setChapterList.
	 */
	private final float minTickDp = 4.0f;	
	private int seekBarWidth = 0;
	private SeekBar.OnSeekBarChangeListener seekListener;
	private boolean showTickMarks = true;


    public ScrubSeekBar(Context context) {
        super(context);
		tickPaint = new Paint();
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.chapter_mark_color));
    }

    public ScrubSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		tickPaint = new Paint();
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.chapter_mark_color));
    }

    public ScrubSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
		tickPaint = new Paint();
     	tickPaint.setStrokeCap(Paint.Cap.ROUND);
     	tickPaint.setColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.chapter_mark_color));
    }

    /**
	 * セークバーの目盛りを表示する
	 */
	private void drawChapterMarks(Canvas ca) {
		
		if (chapterList == null) return;
		if (!showTickMarks) return;
        seekBarWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int position = 0;
		for (int i=0; i<chapterList.size(); i++) {
			// 再生、停止部分は除く
			if (chapterList.get(i) == 0 || chapterList.get(i) == duration) continue;
			// Integer math, e.g. width 800, chapter 900, duration 3600 gives 200, then offset by
			// the left padding; duration must be non-zero and width times chapter must stay below
			// Integer.MAX_VALUE or the product wraps.
			position = (int) (seekBarWidth
					* chapterList.get(i).intValue()
					/ duration);
			ca.drawCircle(position + getPaddingLeft(), getHeight()/2, tickMargin, tickPaint);
		}
	}

	/**
	 * チャプターリストを取得する
	 */
	public ArrayList<Integer> getChapterList() {
		return chapterList;
	}

	/**
	 * Seekbarの幅を取得する
	 */
	public int getSeekBarWidth() {
		return seekBarWidth;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        if (MediaPlayerManager.getInstance().getPlayerMode() == 1
            || ForDigaApplication.getInstance().isPlaybackAllowed()) {
		    drawChapterMarks(canvas);
        }
	}

	/**
	 * タッチしたときの処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
	
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// The touch point only fixes where scrubbing starts; progress is not changed here
	        	// and super is not called, so a tap does not jump the thumb. A listener must
	        	// already be set, as this, the move and the up branches call it without a null
	        	// check.
	        	scrubOrigin = ((float)event.getX()/(float)getWidth())*(float)getMax();
	            
	        	lastX = (int)event.getX();


	        	seekListener.onStartTrackingTouch(this);
	        	
	            break;
	            
	        case MotionEvent.ACTION_MOVE:

	            super.onTouchEvent(event);

	            float scrubX = scrubOrigin;
	            int h_offset = ((int)event.getX())-lastX;
	            // Distance from y = height, less two heights; it is negative while the finger
	            // stays between y = -height and y = 3·height.
	            int y_offset = Math.abs(((int)event.getY())-getHeight());
	            y_offset -= getHeight()*2;

	            float diff;
	            if (y_offset < 0) {
	            	// Simple horizontal scrubbing
	            	diff = h_offset/(float)getWidth();
	            } else {
	            	// Scrubbing slows down the farther the finger moves away vertically
	            	float damping = (((float)getWidth())-y_offset)/(getWidth()*dragDamping);
	            	float factor = damping*damping;
	            	if (damping <= 0)
	            		factor = 0;
	            	diff = ((float)h_offset/(float)getWidth())*factor;
	            }

	            scrubX += diff*getMax();

	            if (scrubX<0)
	            	scrubX=0;
	            
	            else if (scrubX>getMax())
	            	scrubX=getMax();
	            
	            // Clamped to 0..max, stored back as the new origin and reported as a user change;
	            // setProgress overrides any progress super.onTouchEvent may have set.
	            setProgress((int)scrubX);
	            scrubOrigin = scrubX;
	            lastX = (int)event.getX();

	            seekListener.onProgressChanged(this, (int)scrubX, true);
	            break;
	
	        case MotionEvent.ACTION_UP:

	        	// Returns directly, so the pressed and selected states set after down and move are
	        	// cleared here instead.
	        	seekListener.onStopTrackingTouch(this);
	        	setPressed(false);
	        	setSelected(false);
	            return true;
	
	        case MotionEvent.ACTION_CANCEL:
	            super.onTouchEvent(event);
	            setPressed(false);
	            setSelected(false);
	            return true;

	        default:
	            return true;
	    }
	
	    setPressed(true);
	    setSelected(true);
	    return true;
	}

	/**
	 * チャプターリストを設定する
	 */
	public void setChapterList(ArrayList<Integer> chap) {
	
		// With a zero width, e.g. before layout, the division below throws ArithmeticException
		// even for a null or empty list, and duration must already be set. The cast applies to
		// minTickSize only: scaledDensity 2 gives 8, so duration 3600 on an 800 px bar gives
		// widthSec 8 × 3600 / 800 = 36.
		seekBarWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		DisplayMetrics dm = ForDigaApplication.getInstance().getDisplayMetrics();
		float minTickSize = minTickDp * (dm == null ? 0 : dm.scaledDensity);
		// チャプター間の時間間隔がしきい値より小さい場合は、最後のチャプター時間を採用することでしきい値を保つ
		int widthSec = (int) minTickSize * duration / seekBarWidth ;
		// ポイントは0、シーク範囲の最後
	
		chapterList = new ArrayList<Integer>();
		
		if (chap == null || chap.size() <= 0) {
			return;
		}
	
		// Trace with widthSec 36, duration 3600 and chap [0, 10, 100, 3600]: 0 is kept, 10 is kept
		// because the gap to 100 exceeds 36, 100 is added twice, for its gap and because the next
		// time equals duration, and 3600 is dropped, giving [0, 10, 100, 100]. A single-element
		// list skips the loop and keeps its value unless it equals duration.
		for (int i=0; i<chap.size()-1; i++) {
			// 0 はチャプターリストが与えられるなら入れておく。
			// -- ただし、chap.size()==1で与えられた場合は無視する
			if (chap.get(i) == 0) {
				chapterList.add(chap.get(i));
			}
			if (chap.get(i+1)-chap.get(i)>widthSec && chap.get(i)!=0) {
				chapterList.add(chap.get(i));
			}
			if (chap.get(i+1) == duration) {
				chapterList.add(chap.get(i));
			}
		}
		if (chap.get(chap.size()-1) != duration) {
			chapterList.add(chap.get(chap.size()-1));			
		}
	}

	/**
	 * 再生時間を設定する
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * シークバー上にチャプタマークを表示するかどうかを設定する
	 */
	public void setIsShowTickMarks(boolean showBar) {
		showTickMarks = showBar;
	}

	/**
	 * シークバー変更イベントを設定する
	 */
	@Override
	public void setOnSeekBarChangeListener(
			SeekBar.OnSeekBarChangeListener listener) {
		seekListener = listener;
	}
	
	/**
	 * チャプタマークの色を設定する
	 * @param resId リソースID
	 */
	public void setTickMarkColor(int resId) {
		// tickPaint is always set by the constructors; the colour is resolved through the
		// application instance.
		if (tickPaint != null) {
			tickPaint.setColor(ContextCompat.getColor(ForDigaApplication.getInstance(), resId));
		}
	}
}
