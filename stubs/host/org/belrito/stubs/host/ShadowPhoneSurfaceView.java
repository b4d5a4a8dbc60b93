// Stand-in, on the Robolectric host, for a phone's SurfaceView: Robolectric's holder has no Surface
// (getSurface() answers null), while on a phone the holder hands out the view's own Surface, which the
// screen-sharing and media engines draw on. Here it is that Surface; nothing is drawn on it.
package org.belrito.stubs.host;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return ReflectionHelpers.getField(view, "mSurface");
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
