package com.zennolor.app.hebd.ford;

/**
 * Build constants that the Android build tools would generate. The Maven build has one build
 * type, release.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
