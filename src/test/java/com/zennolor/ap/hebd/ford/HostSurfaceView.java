package com.zennolor.ap.hebd.ford;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host (Robolectric) gives a SurfaceView's holder a surface to draw on, as a phone does: Robolectric's own
 * holder has none, so the player would show no picture and never learn its size. The tests of the player's screen
 * list it in their @Config: listed for all, it would also serve the splash's VideoView, whose Robolectric shadow
 * is not this class, and the host could not make that view.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
