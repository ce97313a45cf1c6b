package com.zennolor.ap.hebd.ford.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.zennolor.ap.hebd.ford.util.UrlConstants;

/**
 * What the cloud API is told about this client: the app's version, the OS build and the platform.
 * getCachedKey gives them as one key, made once per process, that the requests send after
 * "Katana/".
 */
public class ClientInfo {

    private static final String PLATFORM_CODE = "android";
    private static String cachedKey = null;

    private final Context context;

    public ClientInfo(Context context) {
        this.context = context;
    }

    /**
     * True for the production servers, that is when the build's product is "PRODUCT".
     */
    public static boolean isProduction() {
        return UrlConstants.getProduct().equals("PRODUCT");
    }

    /**
     * The app's version code, or 0 when the package can't be read.
     */
    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? "0" : Integer.toString(info.versionCode);
    }

    /**
     * The OS API level.
     */
    public String getBuildCode() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public String getPlatformCode() {
        return PLATFORM_CODE;
    }

    /**
     * "versionName;platform;release;model", for example "2.1.0;android;15;Pixel".
     */
    public String getCachedKey() {
        synchronized (ClientInfo.class) {
            if (cachedKey == null) {
                PackageInfo info = getPackageInfo();
                String versionName = (info == null || info.versionName == null) ? getVersionCode() : info.versionName;
                cachedKey = versionName + ";" + PLATFORM_CODE + ";" + Build.VERSION.RELEASE + ";" + Build.MODEL;
            }
            return cachedKey;
        }
    }

    private PackageInfo getPackageInfo() {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
