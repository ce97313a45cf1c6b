package com.zennolor.ap.hebd.ford;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host (Robolectric) runs the platform's own TabHost, as a phone does: Robolectric's shadow keeps
 * the tab views beside the tab strip (so the strip has no tabs) and tells the listener of every
 * setCurrentTab, even of the tab already shown. Listed in robolectric.properties for every test and the start.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

    /** The platform's own tab specs. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }
}
