/*
 * Hosts the auto-reservation settings screen as a child fragment and handles leaving it.
 * onCreateView adds or reattaches an AutoReserveSettingFragment opened without its title header
 * and registers itself as that child's BackListener. A back request from the child removes it with
 * the close transition and pops this fragment from the parent back stack, while the hardware back
 * key on this view pops directly. onStart and onStop switch the shared title, and onStart also
 * hides the footer.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

public class FavoriteAutoReserveBaseFragment extends BaseFragment implements AutoReserveSettingFragment.BackListener {

    private ForDigaApplication app = null;
    private int slideWidth = 0;

    private AutoReserveSettingFragment settingFragment = null;

    /**
     * After recreation the child manager may already hold a restored child; reusing it avoids
     * adding a second copy, and the listener must be set again because it is only a plain field of
     * the child.
     */
    private void showSettingFragment() {
        if (settingFragment != null) {
            return;
        }

        Fragment restored = getChildFragmentManager().findFragmentById(R.id.favorite_auto_reserve_setting_container);
        if (restored instanceof AutoReserveSettingFragment) {
            settingFragment = (AutoReserveSettingFragment) restored;
            settingFragment.setBackListener(this);
            return;
        }

        settingFragment = AutoReserveSettingFragment.newInstance(false);
        settingFragment.setBackListener(this);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.favorite_auto_reserve_setting_container, settingFragment);
        transaction.commit();
    }

    /**
     * Removes the child with the close transition so that its slide-out runs, and clears the
     * reference so a later showSettingFragment adds a new one.
     */
    private void hideSettingFragment() {
        if (settingFragment == null) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.remove(settingFragment).commit();
        settingFragment = null;
    }

    /**
     * Removes the child first, then pops this fragment off the parent's back stack.
     */
    @Override
    public void onBackRequested() {
        hideSettingFragment();
        getFragmentManager().popBackStack();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator animator;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);    // Push
                animator.setDuration(200);
                return animator;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {    // Pop
            if (!enter) {
                animator = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
                animator.setDuration(200);
                return animator;
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fav = inflater.inflate(R.layout.fragment_favorite_auto_reserve_setting_base, container, false);
        // Taken from the container here for the push and pop slide offsets used in
        // onCreateAnimator.
        slideWidth = container.getWidth();
        app = (ForDigaApplication) getActivity().getApplication();

        if (app.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        showSettingFragment();

        fav.setFocusableInTouchMode(true);
        fav.requestFocus();
        fav.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Pops this screen directly, without first removing the child.
                    getFragmentManager().popBackStack();
                    return true;
                }

                return false;
            }
        });

        return fav;
    }

    @Override
    public void onStart() {
        super.onStart();

        showTitle(getString(R.string.favorite_auto_reserve_setting));
        hideFooter();
    }

    @Override
    public void onStop() {
        // Puts back the record screen's title when this screen stops.
        showTitle(getString(R.string.function_title_tv_record));
        super.onStop();
    }

}
