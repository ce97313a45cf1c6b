/*
 * Information screen that hides the device selector and shows a back image and a header titled
 * with the information tab string. Both the back image and the hardware back key return to
 * InitializeActivity, forwarding any extras this activity was started with, and then finish.
 * Polling is started and scheduled in onCreate, cancelled in onStop and stopped in onDestroy.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class InformationActivity extends BaseActivity implements BaseFragment.Listener {

    private ImageView backButton = null;
    private TextView headerTitle = null;
    /**
     * Holds the launch extras only when the intent had them; they are passed back unchanged to
     * InitializeActivity.
     */
    private Bundle extras = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablet detection here uses the is_tablet resource rather than the application object.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This local shadows the field, which is assigned only when the intent carried extras and
        // otherwise stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.extras = extras;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_information);

        setupViews();

        startPolling(getClass().getSimpleName());
        schedulePoll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelPoll();
    }

    private void setupViews() {
        findViewById(R.id.device_select).setVisibility(View.GONE);
        backButton = (ImageView) findViewById(R.id.back_img);
        backButton.setVisibility(View.VISIBLE);
        // Tapping the back image has the same effect as the hardware back key.
        backButton.setOnClickListener(v -> launchInitializeActivity());
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setVisibility(View.VISIBLE);
        headerTitle.setText(R.string.tab_information);
    }

    private void launchInitializeActivity() {
        Intent intent = new Intent(this, InitializeActivity.class);
        if (this.extras != null) {
            intent.putExtras(this.extras);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public Fragment getCurrentFragment() {
        return null;
    }

    @Override
    public void showFragment(Fragment fragment) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setElementVisible(BaseFragment.ViewElement element, boolean visible) {
    }

    @Override
    public void setElementHidden(BaseFragment.ViewElement element, boolean hidden) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acting on the key-up consumes the release, so the default back handling does not finish
        // the activity; the key-down and all other keys still pass to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            launchInitializeActivity();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
