/*
 * Overlay that shows top and bottom area labels and a movable icon. setCtrlType enables the areas
 * as bit flags and sets their texts. setIconUrl downloads the icon on a background thread and
 * applies it on the main thread, but only if no newer URL was set meanwhile. hide and
 * completeSwipe hide the overlay and report to the SwipeEventListener. The icon layout is placed
 * at layoutX and layoutY on every draw.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * @class SwipeAndShareView
 * @brief swipe functions
 */
public class SwipeAndShareView extends FrameLayout {

	// flag values of control type
	public final static int CTRL_TYPE_TOP = 1;
	/**
	 * The types are separate bits, so they combine with OR; 3 enables both areas.
	 */
	public final static int CTRL_TYPE_BOTTOM = 2;

	// Operations
	private boolean isSwipeActive = false;
	private boolean isDragging = false;
	private boolean isShared = false;
	private boolean isTouched = false;

	// Icon download
	private boolean isIconLoading = false;
	private boolean isRendererShown = false;
	/**
	 * A downloaded bitmap replaces the icon image; defaultIcon is used when a download fails and
	 * sets the icon size.
	 */
	private Bitmap downloadedIcon = null;
	private Bitmap defaultIcon = null;

	// resources
	private Context context;
	private ImageView swipeIcon;
    private LinearLayout swipeIconLayout;
    private ImageView swipeIconTop;
    private ImageView swipeIconBottom;
    private TextView swipeAreaTop;
    private TextView swipeAreaBottom;

	// Size
	private int iconWidth = 0;
	/**
	 * Taken from the default bitmap in init; a downloaded icon is resized to these dimensions.
	 */
	private int iconHeight = 0;

	// coordinate values
	private int layoutX = 0;
	/**
	 * Top-left corner of the icon layout, applied in dispatchDraw.
	 */
	private int layoutY = 0;
	private int swipeStartX = 0;
	private int swipeStartY = 0;
	private int swipeOffsetX = 0;
	private int swipeOffsetY = 0;

	// action controller
	private Object extraParam = null;
	/**
	 * Each enabled flag and its type are set together by setCtrlType.
	 */
	private boolean topEnabled = false;
	private boolean bottomEnabled = false;
	private int topCtrlType = 0;
	private int bottomCtrlType = 0;

	// icon url
	private String iconUrl = null;

	// swipe icon
	private final int threshold = 10;

	// setting
	private boolean isPending = false;

	// renderer info
	private String rendererFriendlyName = null;

	// event listener
	private SwipeEventListener eventListener = null;

	/**
	 * eventListener
	 */
	public interface SwipeEventListener {
		/**
		 * Called by hide only when the view was VISIBLE before.
		 */
		void onHidden();
		/**
		 * completeSwipe reports deviate 1, action 0 and the stored extra parameter.
		 */
		void onAction(int deviate, int action, Object param);
	}

	// flag for ctrl event
	private boolean isLocked = false;

	/**
	 * constructor
	 * @param context
	 */
	public SwipeAndShareView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	public SwipeAndShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 * @param defStyleAttr
	 */
	public SwipeAndShareView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * helper method to run procedure on UI thread from other thread
	 * 
	 * @param runnable
	 */
	private void runOnUiThread(Runnable runnable) {
		// Posting defers the runnable even when the caller is already on the main thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);
	}

	/**
	 * complete swipe
	 */
	public void completeSwipe() {
		// The flag is cleared before hide and the callback, so a second call, even one made from
		// the listener, does nothing.
		if (isSwipeActive) {
			isSwipeActive = false;
			hide();
			// hide runs first, so onHidden comes before onAction when the view was visible.
			if (eventListener != null) eventListener.onAction(1, 0, extraParam);
		}
	}

	/**
	 * initializer
	 * @param context
	 */
	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.swipe_and_share_view, this);
		swipeAreaTop = (TextView)findViewById(R.id.swipe_area_top);
		swipeAreaBottom = (TextView)findViewById(R.id.swipe_area_bottom);
		swipeIconLayout = (LinearLayout)findViewById(R.id.swipe_icon);
	    swipeIcon = (ImageView)findViewById(R.id.swipe_icon_img);
	    swipeIconTop = (ImageView)findViewById(R.id.swipe_icon_top);
	    swipeIconBottom = (ImageView)findViewById(R.id.swipe_icon_btm);
	    // init values
	    isSwipeActive = false;
	    extraParam = null;
	    // prepare default icon
	    defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.swipe_icon);
	    iconWidth = defaultIcon.getWidth();
	    iconHeight = defaultIcon.getHeight();
	    // default setting
	    rendererFriendlyName = null;
		// No listener is set yet during construction, so this hide sends no onHidden.
		hide();
	}

	/**
	 * hide swipe view
	 */
	public void hide() {
		// Only a change from VISIBLE reports onHidden; the children are also hidden one by one.
		if (getVisibility() == View.VISIBLE) {
			if (eventListener != null) eventListener.onHidden();
		}
		setVisibility(View.INVISIBLE);
		swipeAreaTop.setVisibility(View.INVISIBLE);
		swipeAreaBottom.setVisibility(View.INVISIBLE);
		swipeIconLayout.setVisibility(View.INVISIBLE);
		isPending = false;
	}

	/**
	 * dispatch draw
	 * @param canvas
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Places the icon layout again after each draw, using its measured size at the stored
		// coordinates.
		swipeIconLayout.layout(layoutX, layoutY, layoutX + swipeIconLayout.getMeasuredWidth(), layoutY + swipeIconLayout.getMeasuredHeight());
	}

	/**
	 * get control type
	 * @return
	 */
	public int getCtrlType() {
		// Returns 0, 1, 2 or 3.
		return topCtrlType | bottomCtrlType;
	}

	/**
	 * get control type of bottom
	 * @return
	 */
	public int getCtrlTypeBottom() {
		return bottomCtrlType;
	}

	/**
	 * get control type of top
	 * @return
	 */
	public int getCtrlTypeTop() {
		return topCtrlType;
	}

	/**
	 * get renderer friendly name
	 * @return
	 */
	public String getRendererFriendlyName() {
		return rendererFriendlyName;
	}

	/**
	 * set contol type
	 * @param ctrlType
	 */
	public void setCtrlType(int ctrlType) {
		// Reset first, so an area whose bit is absent in ctrlType ends up disabled.
		topEnabled = false;
		bottomEnabled = false;
		topCtrlType = 0;
		bottomCtrlType = 0;
		if ((ctrlType & SwipeAndShareView.CTRL_TYPE_TOP) != 0) {
			topEnabled = true;
			topCtrlType = SwipeAndShareView.CTRL_TYPE_TOP;
			// The renderer name must be set before this call for it to appear in the top text.
			if (rendererFriendlyName != null) swipeAreaTop.setText(String.format(getResources().getString(R.string.playback_renderer_device), rendererFriendlyName));
			else swipeAreaTop.setText(R.string.swipe_and_share);
		}
		if ((ctrlType & SwipeAndShareView.CTRL_TYPE_BOTTOM) != 0) {
			bottomEnabled = true;
			bottomCtrlType = SwipeAndShareView.CTRL_TYPE_BOTTOM;
			swipeAreaBottom.setText(R.string.slide_temp_list);
		}
	}

	/**
	 * set event listener
	 * @param eventListener
	 */
	public void setEventListener(SwipeEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * set extra parameter for using at callback
	 * @param param
	 */
	public void setExtraParam(Object param) {
		extraParam = param;
	}

	/**
	 * set icon url to download
	 * @param url
	 */
	public void setIconUrl(String url) {
		// Records the latest request. Each call starts its own thread, and results are dropped
		// when iconUrl has changed since. For example, after setIconUrl(A) and then setIconUrl(B),
		// a late A bitmap is ignored.
		iconUrl = url;
		final String requestedUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					URL url = new URL(requestedUrl);
					in = url.openStream();
					final Bitmap icon = BitmapFactory.decodeStream(in);
					in.close();
					// A stream that decodes to null counts as a failure and falls back to the
					// default icon.
					if (icon == null) throw new IOException("icon decode failed");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.equals(requestedUrl, iconUrl)) return;
							downloadedIcon = icon;
							swipeIcon.setImageBitmap(downloadedIcon);
							ViewGroup.LayoutParams layoutParams = swipeIcon.getLayoutParams();
							// The downloaded bitmap is shown at the default icon's size.
							layoutParams.width = iconWidth;
							layoutParams.height = iconHeight;
							swipeIcon.setLayoutParams(layoutParams);
						}
					});
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Any exception, such as a malformed URL or a network error, shows the
							// default icon if the URL is still current.
							if (!TextUtils.equals(requestedUrl, iconUrl)) return;
							swipeIcon.setImageBitmap(defaultIcon);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * set renderer friendly name
	 * @param rendererFriendlyName
	 */
	public void setRendererFriendlyName(String rendererFriendlyName) {
		// Only stored; the top text changes at the next setCtrlType.
		this.rendererFriendlyName = rendererFriendlyName;
	}
}
