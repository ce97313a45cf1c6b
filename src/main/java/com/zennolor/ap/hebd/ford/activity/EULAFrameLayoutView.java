/*
 * Custom FrameLayout for the EULA screen that, when inflated from XML, fills itself from the
 * eula_framelayout layout, the raw Japanese EULA text and the package version details. A develop
 * label combines the version code, a build-flavour suffix and the CPU ABI. A long press on the app
 * icon makes that label visible together with the displayed device id. Only the two-argument
 * constructor does this setup; the other two just call super.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EULAFrameLayoutView extends FrameLayout implements View.OnClickListener {

    private TextView developVersionView;
    private TextView deviceIdView;

    public EULAFrameLayoutView(Context context) {
        super(context);
    }

    public EULAFrameLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.eula_framelayout, this);

        InputStream isEULA_Jp = getResources().openRawResource(R.raw.eula_jp);
        TextView eulaText = (TextView) findViewById(R.id.eula_text);

        // The reader uses the default charset, which is UTF-8 on Android, and readLine strips line
        // endings, so each line gets "\n" back and the text ends with one trailing newline.
        BufferedReader readerJp = new BufferedReader(new InputStreamReader(isEULA_Jp));
        StringBuilder builderJp = new StringBuilder();
        String lineJp;
        try {
            while ((lineJp = readerJp.readLine()) != null) {
                builderJp.append(lineJp + "\n");
            }
            eulaText.setText(builderJp.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader in finally also closes the raw resource stream it wraps,
                // whether or not reading failed.
                readerJp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ImageView backView = (ImageView) findViewById(R.id.eula_return_back);
        // Clicks go to this view's onClick, which takes no action.
        backView.setOnClickListener(this);

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionView = (TextView) findViewById(R.id.product_version);
        versionView.setText("Ver " + pInfo.versionName);

        String version;
        // getLongVersionCode exists from API 28; older releases read the int versionCode field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            version = "Dev " + pInfo.getLongVersionCode();
        } else {
            version = "Dev " + pInfo.versionCode;
        }

        if (pInfo != null) {
            // Example: a version code of 42 on a STAGING product with ClientInfo.isProduction()
            // true gives "Dev 42 SP", and on DEVELOP with it false gives "Dev 42 DS"; any other
            // product leaves "Dev 42".
            if (UrlConstants.getProduct().equals("STAGING")) {
                version += " S";
                version += ( ClientInfo.isProduction() ) ? "P" : "S";
            }

            if (UrlConstants.getProduct().equals("DEVELOP")) {
                version += " D";
                version += ( ClientInfo.isProduction() ) ? "P" : "S";
            }
        }

        // The CPU ABI goes on a second line of the same label.
        version += "\n" + AppUtils.getCpuAbi();

        developVersionView = (TextView) findViewById(R.id.develop_version);
        developVersionView.setText(version);

        deviceIdView = (TextView) findViewById(R.id.displayed_device_id);

        /* a long press on the app icon shows the develop version and the device id */
        ImageView appIconView = (ImageView) findViewById(R.id.app_icon);
        appIconView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.eula_icon));
        appIconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String deviceId = AppPreferences.getDispDeviceId();
                // A null id is shown as empty text.
                if (deviceId != null) {
                    deviceIdView.setText(deviceId);
                } else {
                    deviceIdView.setText("");
                }

                developVersionView.setVisibility(View.VISIBLE);
                deviceIdView.setVisibility(View.VISIBLE);

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        TextView titleView = (TextView) findViewById(R.id.eula_app_name);
        titleView.setText(R.string.app_name);
    }

    public EULAFrameLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
    }
}
