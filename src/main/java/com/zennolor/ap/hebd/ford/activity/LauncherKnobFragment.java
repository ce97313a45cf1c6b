/*
 * Lets a vertical drag resize the launcher menu and then snaps it open or closed, all through
 * MainActivity, which the host must be since every call casts getActivity() to it. Touch events
 * reach the logic two ways: touchListener, attached only to the close button, and handleTouch,
 * which a caller passes events to directly. ACTION_DOWN records the start height and raw Y,
 * ACTION_MOVE turns the Y offset into a live height, and ACTION_UP or ACTION_CANCEL compares the
 * final height with half of the activity's maximum to pick settleAt or settleTo. The dragging flag
 * ties the three phases together, so moves and releases without a preceding down are ignored.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.dokodemodiga.R;

/**
 * Drag handle for the launcher. Vertical drags move the menu height, and release settles it open or
 * closed.
 */
public class LauncherKnobFragment extends BaseFragment
{
    /**
     * Shown at touch-down and in the closed state, hidden once the menu settles open.
     */
    private FrameLayout knobLayout;
    private ImageView knobButton;
    /**
     * Visible only in the open state; its visibility is what isCloseButtonVisible reports.
     */
    private ImageView closeButton;
    /**
     * Menu height read from the activity at touch-down; the baseline for drag offsets and for the
     * tap test on release.
     */
    private int startPosition = 0;
    /**
     * Raw screen Y at touch-down, so offsets do not shift as the touched view moves while the menu
     * resizes.
     */
    private int dragStartY;
    /**
     * True between a down and the next up or cancel; finishOpen also clears it so the rest of a
     * running gesture is ignored.
     */
    private boolean dragging;
    /**
     * Latest computed height; collapse animates from it, so it holds the height left by the last
     * drag.
     */
    public int position = 0;
    /**
     * Refreshed from getMaxMenuHeight on each touch event; half of it is the open/close threshold.
     */
    private int maxPosition = 0;

    /**
     * Forces the open state at a given height: clears dragging so remaining moves and releases of
     * the current gesture are ignored, passes both arguments to the activity's animateMenuHeight,
     * shows the close button, makes the launcher clickable, hides the knob and whitens the header.
     */
    public void finishOpen(int fixedPosition, int footerPadding)
    {
        dragging = false;
        ((MainActivity)getActivity()).animateMenuHeight(fixedPosition, footerPadding);
        closeButton.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).setLauncherClickable(true);
        knobLayout.setVisibility(View.GONE);
        ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
    }

    /**
     * Settles after a release past the halfway point. With no view, or the knob or close button,
     * it ends in the open state, using maxPosition as the second animateMenuHeight argument.
     */
    public void settleAt(int _position, View _view)
    {
        if (Math.abs(_position - startPosition) < 0 ) {
            if (_view == null) {
                ((MainActivity)getActivity()).animateMenuHeight(_position, 0);
                ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.argb(0,0,0,0));
                closeButton.setVisibility(View.GONE);
                ((MainActivity)getActivity()).setLauncherClickable(false);
                knobLayout.setVisibility(View.VISIBLE);
                return;
            }
            switch (_view.getId()) {
                case R.id.launcher_knob_layout:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, 0);
                    ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.argb(0,0,0,0));
                    break;
                case R.id.close_button:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, 0);
                    ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
                    break;
                default:
                    return;
            }
            closeButton.setVisibility(View.GONE);
            ((MainActivity)getActivity()).setLauncherClickable(false);
            knobLayout.setVisibility(View.VISIBLE);
        } else {
            if (_view == null) {
                ((MainActivity)getActivity()).animateMenuHeight(_position, maxPosition);
                closeButton.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).setLauncherClickable(true);
                knobLayout.setVisibility(View.GONE);
                ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
                return;
            }
            // Knob and close-button releases end in the same open state as the null-view case; any
            // other view id leaves the menu at the height the drag put it.
            switch (_view.getId()) {
                case R.id.launcher_knob_layout:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, maxPosition);
                    closeButton.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).setLauncherClickable(true);
                    knobLayout.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
                    break;
                case R.id.close_button:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, maxPosition);
                    closeButton.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).setLauncherClickable(true);
                    knobLayout.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Settles after a release at or below the halfway point. With no view it ends in the closed
     * state. With the knob or close button, animateMenuHeight gets 0 as its second argument, the close
     * button hides, and the launcher becomes unclickable. Only the close-button path and a null
     * view also track a back event.
     */
    public void settleTo(int _position, View _view) {
        if (Math.abs(_position - startPosition) < 0 ) {
            if (_view == null) {
                ((MainActivity)getActivity()).animateMenuHeight(_position, maxPosition);
                closeButton.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).setLauncherClickable(true);
                knobLayout.setVisibility(View.GONE);
                ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
                return;
            }
            switch (_view.getId()) {
                case R.id.launcher_knob_layout:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, maxPosition);
                    closeButton.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).setLauncherClickable(true);
                    knobLayout.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
                    break;
                case R.id.close_button:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, maxPosition);
                    closeButton.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).setLauncherClickable(true);
                    knobLayout.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.WHITE);
                    break;
                default:
                    break;
            }
        } else {
            // With no view the menu closes but returns before the shared steps below, so no back
            // event is recorded and the header color is not touched.
            if (_view == null) {
                ((MainActivity)getActivity()).animateMenuHeight(_position, 0);
                closeButton.setVisibility(View.GONE);
                ((MainActivity)getActivity()).setLauncherClickable(false);
                knobLayout.setVisibility(View.VISIBLE);
                return;
            }
            // The close-button case also clears the header color, while the knob case only
            // animates; any other view id returns with nothing closed.
            switch (_view.getId()) {
                case R.id.launcher_knob_layout:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, 0);
                    break;
                case R.id.close_button:
                    ((MainActivity)getActivity()).animateMenuHeight(_position, 0);
                    ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
                    break;
                default:
                    return;
            }
            // Both the knob and the close-button releases reach these shared steps, so each of
            // them records a back event.
            closeButton.setVisibility(View.GONE);
            AnalyticsTracker.getInstance().trackLauncherBack();
            ((MainActivity)getActivity()).setLauncherClickable(false);
            knobLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles drags that start on the close button; unlike handleTouch it branches on the touched
     * view's id during moves and treats a near-still release above halfway as a tap that closes
     * the menu.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // maxPosition is re-read from the activity on every event, so a change in the maximum
            // height mid-drag moves the halfway threshold.
            maxPosition = ((MainActivity)getActivity()).getMaxMenuHeight();
            int currentY = (int) event.getRawY();
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                ((MainActivity)getActivity()).prepareDrag();
                dragging = true;
                dragStartY = currentY;
                // Drag offsets are measured from the menu height at touch-down, not from the
                // last settled position.
                startPosition = ((MainActivity)getActivity()).getMenuHeight();
                // position starts equal to startPosition, so a release with no move takes the
                // no-change paths on ACTION_UP.
                position = startPosition;
                knobLayout.setVisibility(View.VISIBLE);
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // A move with no recorded down, or after finishOpen cleared the flag, is not
                // consumed.
                if( !dragging )
                    return false;

                // Upward finger motion lowers raw Y and so grows the height: start 300 with
                // touch-down at Y 500, moving to Y 420 gives 300 - (420 - 500) = 380.
                position = startPosition - (currentY - dragStartY);
                // An unchanged height consumes the event without touching the layout or colors.
                if (position == startPosition)
                    return true;
                // Only the lower bound is clamped here; maxPosition is not applied during the
                // move.
                if (position < 0)
                    position = 0;

                ((MainActivity)getActivity()).prepareDrag();
                ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
                int viewId = view.getId();
                switch (viewId)
                {
                    // Only the knob and close-button ids resize the menu; any other id consumes
                    // the move and skips the overlay change below.
                    case R.id.launcher_knob_layout:
                        ((MainActivity)getActivity()).setMenuHeight(position);
                        knobLayout.setVisibility(View.VISIBLE);
                        ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
                        break;
                    case R.id.close_button:
                        ((MainActivity)getActivity()).setMenuHeight(position);
                        break;
                    default:
                        return true;
                }
                ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.WHITE);
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if( !dragging )
                    return false;

                // Cleared first so a second up or cancel for the same gesture falls to the
                // not-dragging return.
                dragging = false;
                // Integer division sets the threshold: with maxPosition 801 the half is 400, so a
                // height of 401 counts as past halfway and 400 does not.
                if (position > (maxPosition / 2))
                {
                    // A release less than 10 pixels from the start height counts as a tap and
                    // closes the menu with a back event: start 600 ending at 605 closes, while
                    // ending at 610 goes to settleAt.
                    if ((position == startPosition) ||
                            ((position - startPosition) > 0 && (position - startPosition) < 10 ) ||
                            ((startPosition - position)  > 0 && (startPosition - position) < 10 )) {
                        ((MainActivity)getActivity()).animateMenuHeight(position, 0);
                        closeButton.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackLauncherBack();
                        ((MainActivity)getActivity()).setLauncherClickable(false);
                        knobLayout.setVisibility(View.VISIBLE);
                        ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
                    } else {
                        settleAt(position, view);
                    }
                    return true;
                }
                else
                {
                    // At or below halfway with no change, only the overlay is cleared; height and
                    // controls stay as they were.
                    if (position == startPosition) {
                        ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.argb(0,0,0,0));
                        return true;
                    }
                    settleTo(position, view);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Closes from the last drag height with the same steps as a tap-close on release, except that
     * no back event is recorded.
     */
    public void collapse()
    {
        ((MainActivity) getActivity()).animateMenuHeight(position, 0);
        ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
        closeButton.setVisibility(View.GONE);
        ((MainActivity)getActivity()).setLauncherClickable(false);
        knobLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Follows touchListener's down, move and release steps with two differences: every move
     * resizes the menu whatever view is touched, and a release past halfway always goes to
     * settleAt with no 10-pixel tap test. Returns true for consumed events and false for other
     * actions or for a move or release with no drag in progress.
     */
    public boolean handleTouch(View view, MotionEvent event)
    {
        maxPosition = ((MainActivity)getActivity()).getMaxMenuHeight();
        int currentY = (int) event.getRawY();
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            ((MainActivity)getActivity()).prepareDrag();
            dragging = true;
            dragStartY = currentY;
            startPosition = ((MainActivity)getActivity()).getMenuHeight();
            position = startPosition;
            knobLayout.setVisibility(View.VISIBLE);
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if( !dragging )
                return false;

            position = startPosition - (currentY - dragStartY);
            if (position == startPosition)
                return true;
            if (position < 0)
                position = 0;

            ((MainActivity)getActivity()).prepareDrag();
            ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
            ((MainActivity)getActivity()).setMenuHeight(position);
            knobLayout.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).setHeaderBackgroundColor(Color.argb(0,0,0,0));
            ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.WHITE);
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if( !dragging )
                return false;

            dragging = false;
            if (position > (maxPosition / 2))
            {
                settleAt(position, view);
                return true;
            }
            else
            {
                if (position == startPosition) {
                    ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.argb(0,0,0,0));
                    return true;
                }
                settleTo(position, view);
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // Only the close button gets touchListener here; the knob layout has no listener set in
        // this class, so its drags reach the logic only if something calls handleTouch.
        View view = inflater.inflate(R.layout.fragment_launcher_menu_bar, container, false);
        knobLayout = (FrameLayout) view.findViewById(R.id.launcher_knob_layout);
        knobButton = (ImageView) view.findViewById(R.id.launcher_knob_button);
        closeButton = (ImageView) view.findViewById(R.id.close_button);
        closeButton.setOnTouchListener(touchListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }



    /**
     * Returns false before onCreateView, since closeButton is null until then.
     */
    public boolean isCloseButtonVisible() {
        return ((closeButton!= null) && (closeButton.getVisibility() == View.VISIBLE));
    }


    /**
     * Unlike isCloseButtonVisible it does not check for null, so onCreateView must have run first.
     */
    public boolean isKnobVisible() {
        return (knobLayout.getVisibility() == View.VISIBLE);
    }

}
