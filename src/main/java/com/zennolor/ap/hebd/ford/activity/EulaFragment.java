/*
 * Shows the license-terms layout as a read-only page, with its agree, disagree, title and header
 * views hidden and its back image set to the menu drawable. Screen orientation is locked to
 * portrait on phones and left to the user on tablets. A "FROMLOGIN" argument read in onCreateView
 * decides whether onStart and onStop change the host's title, back key and footer. goBack hands
 * the selectedData field to the host activity, but only when that activity implements
 * EulaListener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.h.JsonParams;

/**
 * 利用規約画面を表すクラスです。<br>
 *
 */
public class EulaFragment extends BaseFragment {

    /** A callback to the parent activity or fragment **/
    private EulaListener listener = null;

    /** A value of this data **/
    private JsonParams selectedData = null;

    /** ログイン画面から遷移かどうか */
    private boolean fromLogin = false;

    /**
     * A callback interface that receives the selected data.
     */
    public interface EulaListener {

        /**
         * This method is needed to pass the selected data to its parent
         * activity or fragment
         *
         * @param data
         */
        public void onDataSelected(JsonParams data);
    }

    /*
     * (非 Javadoc)
     * @see com.zennolor.ap.hebd.ford.activity.BaseFragment#goBack()
     */
    @Override
    public void goBack() {
        // The listener is set only in onAttach, so when the host activity does not implement
        // EulaListener, goBack does nothing.
        if (listener != null) {
            listener.onDataSelected(selectedData);
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface leaves the listener null instead of
        // causing a ClassCastException.
        if (activity instanceof EulaListener) {
            listener = (EulaListener) activity;
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The orientation is requested on the host activity, so it stays in force after this
        // fragment goes away until something else sets it.
        if(ForDigaApplication.getInstance().isTablet()){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Bundle.getBoolean returns false for a missing key, so having no arguments and having no
        // "FROMLOGIN" key both give fromLogin false.
        if(getArguments()!=null){
            Bundle args = getArguments();
            fromLogin = args.getBoolean("FROMLOGIN");
        }else{
            fromLogin = false;
        }
        View v = inflater.inflate(R.layout.activity_eula, container, false);

        TextView agreeBtn = (TextView) v.findViewById(R.id.eula_agree);
        TextView disagreeBtn = (TextView) v.findViewById(R.id.eula_disagree);
        TextView title = (TextView) v.findViewById(R.id.eula_title);
        RelativeLayout headerInfo = (RelativeLayout) v.findViewById(R.id.eula_header);
        // Hiding both buttons, the title and the header leaves only the terms text and the back
        // image visible.
        agreeBtn.setVisibility(View.GONE);
        disagreeBtn.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        headerInfo.setVisibility(View.GONE);

        ImageView goBackBtn = (ImageView) v.findViewById(R.id.eula_return_back);
        goBackBtn.setImageResource(R.drawable.btn_menu);

        return v;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // When the screen is opened from login, the host's title, back key and footer are not
        // touched.
        if(!fromLogin){
            showTitle("");
            showBackKey();
            hideFooter();
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        // This reverses onStart and checks the same flag, which is set only in onCreateView, so
        // the two calls always stay paired.
        if(!fromLogin){
            showTitle(getString(R.string.function_title_setting));
            hideBackKey();
            showFooter();
        }
    }
}
