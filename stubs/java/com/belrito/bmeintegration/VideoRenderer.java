// Stand-in for the media engine's VideoRenderer, which joins a native video stream to a SurfaceViewRenderer and
// can't be had here: it holds the two until it is disposed.
package com.belrito.bmeintegration;

public class VideoRenderer {

    private SurfaceViewRenderer view;
    private long nativeStream;

    public VideoRenderer(SurfaceViewRenderer view, long nativeStream) {
        this.view = view;
        this.nativeStream = nativeStream;
    }

    public void dispose() {
        view = null;
        nativeStream = 0;
    }
}
