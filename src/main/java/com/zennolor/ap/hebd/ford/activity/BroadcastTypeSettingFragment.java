/*
 * Lets the user pick one or more broadcast categories, held as a bitmask, in a panel that slides
 * in from the right. A factory packs the starting mask and a 4K-support flag into the arguments.
 * onCreateView reads them, wires a click handler to each category row and draws the checkmarks.
 * Each row click toggles its bit in the shared broadcastType field, redraws every checkmark
 * through updateCheckmarks, then reports the new mask to the listener. The listener from
 * onActionSelected must be set before any click is handled, since every handler calls it directly.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.dokodemodiga.R;

public class BroadcastTypeSettingFragment extends BaseFragment {
    // bit flags: 2 = terrestrial, 4 = BS, 8 = CS, 0x10 = 4K
    private int broadcastType = 14;

    /**
     * Callback to the host: a back request from the return icon, and the full new mask after each
     * toggle.
     */
    public interface BroadcastTypeListener {
        public void onBroadcastTypeBack();
        public void onBroadcastTypeChanged(int type);
    }

    private BroadcastTypeListener broadcastTypeListener = null;
    private ImageView returnImage;
    private ImageView tdCheck;
    private ImageView bsCheck;
    private ImageView csCheck;
    private ImageView fourKCheck;
    private LinearLayout tdLayout;
    private LinearLayout bsLayout;
    private LinearLayout csLayout;
    private LinearLayout fourKLayout;
    /**
     * Container width captured in onCreateView and used as the slide distance; it stays 0 until
     * then.
     */
    private int width = 0;

    /**
     * Packs the starting mask and whether the 4K row is shown into the arguments that onCreateView
     * later reads.
     */
    public static BroadcastTypeSettingFragment newInstance(int type, boolean is4kEnabled) {
        BroadcastTypeSettingFragment f = new BroadcastTypeSettingFragment();
        Bundle args = new Bundle();
        args.putInt("broadcastType", type);
        args.putBoolean("support4k", is4kEnabled);
        f.setArguments(args);
        return f;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Slides the view in from the right edge when it opens and back out to the right when it
        // closes, each over 200 ms; every other case falls through to the default animator.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator ox = ObjectAnimator.ofFloat(getView(), "x", width, 0);
                ox.setDuration(200);
                return ox;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator ox = ObjectAnimator.ofFloat(getView(), "x", 0, width);
                ox.setDuration(200);
                return ox;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_favorite_broadcasttype_setting, container, false);

        // Needs a non-null container; its width becomes the slide distance for onCreateAnimator.
        width = container.getWidth();

        Bundle args = getArguments();
        broadcastType = args.getInt("broadcastType");

        boolean is4kSet = args.getBoolean("support4k");

        returnImage = (ImageView) v.findViewById(R.id.broadcasttype_setting_return_img);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                broadcastTypeListener.onBroadcastTypeBack();
            }
        });

        tdCheck = (ImageView) v.findViewById(R.id.type_td_check);
        bsCheck = (ImageView) v.findViewById(R.id.type_bs_check);
        csCheck = (ImageView) v.findViewById(R.id.type_cs_check);
        fourKCheck = (ImageView)v.findViewById(R.id.type_4k_check);

        tdLayout = (LinearLayout) v.findViewById(R.id.type_td_layout);
        tdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on a row whose bit is the only one set does nothing, so starting from a
                // nonzero mask the mask can never drop to zero. For example, mask 2 stays 2, while
                // mask 6 becomes 4.
                if (broadcastType == 2)
                {
                    return;
                }
                else{
                     // Toggles bit 2: with mask 14 it is cleared to 12; with mask 12 it is set
                     // back to 14.
                     if((broadcastType & 2) != 0){
                        broadcastType &= ~2;
                    }
                    else{
                        broadcastType |= 2;
                    }
                    // Checkmarks are redrawn before the listener is told, so the panel already
                    // shows the state being reported.
                    updateCheckmarks();
                    broadcastTypeListener.onBroadcastTypeChanged(broadcastType);
                }
            }
        });

        bsLayout = (LinearLayout) v.findViewById(R.id.type_bs_layout);
        bsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the terrestrial row, for bit 4: mask 14 becomes 10, and a mask of 4
                // alone is left unchanged.
                if (broadcastType == 4)
                {
                    return;
                }
                else{
                    if((broadcastType & 4) != 0){
                        broadcastType &= ~4;
                    }
                    else{
                        broadcastType |= 4;
                    }
                    updateCheckmarks();
                    broadcastTypeListener.onBroadcastTypeChanged(broadcastType);
                }
            }
        });

        csLayout = (LinearLayout) v.findViewById(R.id.type_cs_layout);
        csLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule for bit 8: mask 14 becomes 6, and a mask of 8 alone is left unchanged.
                if (broadcastType == 8)
                {
                    return;
                }
                else{
                    if((broadcastType & 8) != 0){
                        broadcastType &= ~8;
                    }
                    else{
                        broadcastType |= 8;
                    }
                    updateCheckmarks();
                    broadcastTypeListener.onBroadcastTypeChanged(broadcastType);
                }
            }
        });

        fourKLayout = (LinearLayout)v.findViewById(R.id.type_4k_layout);
        fourKLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 4K uses bit 0x10 (16): mask 14 becomes 30 on the first click, and a mask of 16
                // alone is left unchanged.
                if (broadcastType == 0x10){
                    return;
                }
                else{
                    if((broadcastType & 0x10) != 0){
                        broadcastType &= ~0x10;
                    }
                    else{
                        broadcastType |= 0x10;

                    }
                    updateCheckmarks();
                    broadcastTypeListener.onBroadcastTypeChanged(broadcastType);
                }
            }
        });
         // Only the row's visibility depends on 4K support; a 0x10 bit already in the mask is kept
         // and still drives the hidden row's checkmark.
         if(is4kSet!=true) {
                 fourKLayout.setVisibility(View.GONE);
             } else {
                 fourKLayout.setVisibility(View.VISIBLE);
             }
        // Draws the initial checkmarks from the mask read from the arguments.
        updateCheckmarks();

        return v;
    }

    /**
     * Stores the host callback; it must be called before the user can click any row or the return
     * icon.
     */
    public void onActionSelected(BroadcastTypeListener listener) {
        broadcastTypeListener = listener;
    }

    /**
     * Shows each row's checkmark exactly when its bit is set and removes it with GONE otherwise,
     * so the four marks mirror the whole mask; for example, mask 10 (2 | 8) shows terrestrial and
     * CS only.
     */
    private void updateCheckmarks() {
        if((broadcastType & 2)!=0) {
            tdCheck.setVisibility(View.VISIBLE);
        } else {
            tdCheck.setVisibility(View.GONE);
        }

        if((broadcastType & 4)!=0) {
            bsCheck.setVisibility(View.VISIBLE);
        } else {
            bsCheck.setVisibility(View.GONE);
        }

        if((broadcastType & 8)!=0) {
            csCheck.setVisibility(View.VISIBLE);
        } else {
            csCheck.setVisibility(View.GONE);
        }

        if((broadcastType & 0x10)!=0) {
            fourKCheck.setVisibility(View.VISIBLE);
        } else {
            fourKCheck.setVisibility(View.GONE);
        }
    }


}
