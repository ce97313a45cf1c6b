/*
 * Shows the entry screen of the check, offering continue, skip and back actions that are passed to
 * the host through notify methods. While the fragment is started it sets the check title and turns
 * on the sub-page header and footer. onStop puts back the settings title and turns them off, so
 * the two callbacks must stay paired. The NOLOGIN argument decides whether skip or back is the
 * visible way out.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

public class P2pCheckTopFragment extends ListenerFragment {

    private ImageView backImage;
    private ImageView startImage;
    private TextView continueButton;
    private TextView skipButton;

    private boolean noLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Missing arguments leave noLogin false, so the logged-in layout is used.
        if (getArguments() != null) {
            noLogin = getArguments().getBoolean("NOLOGIN");
        }

        if (ForDigaApplication.getInstance().isTablet()) {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return inflater.inflate(R.layout.fragment_p2pcheck_top, container, false);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        onFragmentDetached();
    }

    @Override
    public void onStart() {

        super.onStart();

        setHeaderTitle(getString(R.string.p2pcheck));

        enableSubPageHeader();

        enableSubPageFooter();
    }

    @Override
    public void onStop() {

        super.onStop();

        setHeaderTitle(getString(R.string.function_title_setting));

        disableSubPageHeader();

        disableSubPageFooter();

        onFragmentStopped();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        startImage = (ImageView) v.findViewById(R.id.p2pcheck_start_img);
        startImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.img_p2p_check));

        continueButton = (TextView) v.findViewById(R.id.p2pcheck_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Continue is the only action on this screen that calls notifyFirst.
                notifyFirst();
            }

        });

        skipButton = (TextView) v.findViewById(R.id.p2pcheck_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notifyThird();
            }

        });

        backImage = (ImageView) v.findViewById(R.id.p2pcheck_back_img);

        // Without login the back image is hidden and skip remains; with login skip is hidden and
        // back takes its place. Both call notifyThird, so exactly one exit control is visible.
        if (this.noLogin) {
            backImage.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.GONE);
            backImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyThird();
                }

            });
        }

        setScreenName(this.getClass().getSimpleName());

        onViewSetupFinished();
    }

}
