/*
 * Draws a translucent white debug panel with six text rows read from a DmpDebugInfo: read totals,
 * ring buffer and HLS file usage, and read and played positions. Each draw compares the two byte
 * counters with the values seen last time and stamps the time of any change, so the rows can show
 * how many seconds a counter has been stuck.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zennolor.ap.hebd.ford.dlna.dmp.DmpDebugInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.Date;

public class PerformanceMonitorView extends View {
    private int lastTotalReadSize = 0;
    private int lastPlayerTotalReadSize = 0;
    private DmpDebugInfo debugInfo = null;
    private int readOffset = 0;
    private int playedPosition = 0;
    private Date lastTotalReadChangeTime = null;
    private Date lastPlayerReadChangeTime = null;

    public PerformanceMonitorView(Context context) {
        super(context);
    }
    public PerformanceMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PerformanceMonitorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While there is no debug info, nothing is drawn and no change time is recorded.
        if (debugInfo == null) {
            return;
        }

        // Line height in pixels for 40-unit text, scaled by the system font scale
        int displayDensity = (int)((int)(Resources.getSystem().getDisplayMetrics().scaledDensity * 40) / getResources().getDisplayMetrics().density + 0.5f);
        Date now = new Date();

        // The first draw with a nonzero counter counts as a change, because the last-seen value
        // starts at 0.
        if (lastTotalReadSize != debugInfo.mTotalReadSize) {
            lastTotalReadChangeTime = now;
            lastTotalReadSize = debugInfo.mTotalReadSize;
        }

        if (lastPlayerTotalReadSize != debugInfo.mPlayerTotalReadSize){
            lastPlayerReadChangeTime = now;
            lastPlayerTotalReadSize = debugInfo.mPlayerTotalReadSize;
        }

        long totalReadWaitSec = 0;
        if (lastTotalReadChangeTime != null) {
            // Whole seconds, truncated: 2999 ms since the change shows 2; stays 0 until a change
            // is seen.
            totalReadWaitSec = (now.getTime() - lastTotalReadChangeTime.getTime()) / 1000;
        }

        // Integer percentages show 0 when the maximum is zero; 3 of 8 buffers gives 300/8 = 37.
        final int ringBufferNumUsePercent = (debugInfo.mMaxRingBufferNum != 0 ? debugInfo.mCurRingBufferNum * 100 / debugInfo.mMaxRingBufferNum : 0);
        final int ringBufferSizeUsePercent = (debugInfo.mMaxRingBufferSize != 0 ? debugInfo.mCurRingBufferSize * 100 / debugInfo.mMaxRingBufferSize : 0);
        final int hlsFileNumUsePercent = (debugInfo.mMaxHlsFileNum != 0 ? debugInfo.mCurHlsFileNum * 100 / debugInfo.mMaxHlsFileNum : 0);

        long playerReadWaitSec = 0;
        if (lastPlayerReadChangeTime != null) {
            playerReadWaitSec = (now.getTime() - lastPlayerReadChangeTime.getTime()) / 1000;
        }

        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.argb(224, 255, 255, 255));
        // The panel is 1200 px wide and seven row heights tall, with alpha 224 of 255.
        canvas.drawRect(0, 0, 1200, displayDensity * 7, paint);
        paint.setTextSize(40);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        String read = AppUtils.formatMillisHms(debugInfo.mPlayerReadPosition + readOffset);
        String played = AppUtils.formatMillisHms(playedPosition);
        // Milliseconds read ahead of playback; negative when the played position is past the read
        // position.
        int remain = debugInfo.mPlayerReadPosition + readOffset - playedPosition;
        // Baselines sit at row k times the row height, so the first row's text lies inside the
        // panel below its top edge.
        canvas.drawText(
                String.format("TotalReadSize: %d [byte] (%d sec wait)", debugInfo.mTotalReadSize, totalReadWaitSec)
                , 0, displayDensity, paint);
        canvas.drawText(
                String.format("RingBufferNum: %03d/%03d  (%d %% used)", debugInfo.mCurRingBufferNum, debugInfo.mMaxRingBufferNum, ringBufferNumUsePercent)
                , 0, displayDensity * 2, paint);
        canvas.drawText(
                String.format("RingBufferSize: %08d/%08d (%d %% used)", debugInfo.mCurRingBufferSize, debugInfo.mMaxRingBufferSize, ringBufferSizeUsePercent)
                , 0, displayDensity * 3, paint);
        canvas.drawText(
                String.format("HLSFileNum: %02d/%02d (%d %% used)", debugInfo.mCurHlsFileNum, debugInfo.mMaxHlsFileNum, hlsFileNumUsePercent)
                , 0, displayDensity * 4, paint);
        canvas.drawText(
                String.format("PlayerTotalReadSize: %d [byte] (%d sec wait)", debugInfo.mPlayerTotalReadSize, playerReadWaitSec)
                , 0, displayDensity * 5, paint);
        canvas.drawText(
                String.format("Player Read: %s Played: %s Remain : %d [msec]", read, played,  remain)
                , 0, displayDensity * 6, paint);
    }
}
