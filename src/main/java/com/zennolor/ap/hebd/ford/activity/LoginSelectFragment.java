/*
 * Shows two choices: one asks the host activity, when it implements LoginSelectListener, to start
 * a login, and the other opens loginUrl through a view intent built by AppUtils. Polling from the
 * base class starts when the view is created, is cancelled on stop and reset on detach.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

public class LoginSelectFragment extends BaseFragment implements View.OnClickListener
{
    public interface LoginSelectListener
    {
        void onLoginRequested();
    }

    private String loginUrl = "https://members.example/login/?siteId=YOUR_SITE_ID";

    public LoginSelectFragment()
    {

    }

    public void onActionSelected(LoginSelectListener _listener) {
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.start_login:
                // With an activity that does not implement the listener, this button does nothing.
                if( getActivity() instanceof LoginSelectListener )
                    ((LoginSelectListener)getActivity()).onLoginRequested();
                break;
            case R.id.start_no_login:
                startActivity(AppUtils.createViewIntent(loginUrl));
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login_select, vg, false);
        TextView loginButton = (TextView) view.findViewById(R.id.start_login);
        loginButton.setOnClickListener(this);

        TextView noLoginButton = (TextView) view.findViewById(R.id.start_no_login);
        noLoginButton.setOnClickListener(this);

        // Started under the class's simple name and scheduled on each view creation; after onStop
        // cancels it, nothing in this class schedules it again until onCreateView runs again.
        startPolling(this.getClass().getSimpleName());
        schedulePolling();

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        resetPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelPolling();
    }
}
