/*
 * Keeps one process-wide instance that owns an EglBase and two maps keyed by renderer id, pairing
 * each SurfaceViewRenderer with the VideoRenderer built on it. The private static methods create
 * the instance, hand it views, release single renderers and tear everything down. setSurfaceView
 * and releaseRenderer do nothing until initBmeIntegration has run. The synchronized instance
 * methods guard the maps against the view thread that runs setup and the callers that release.
 */
package com.belrito.bmeintegration;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BMEIntegration {
    private static final String TAG = "BMEIntegration";
    /**
     * Static flag, set and read only through the two public accessors and independent of whether
     * an instance exists.
     */
    private static boolean externalRenderers = false;
    private static BMEIntegration instance = null;
    /**
     * Shared EGL root; every view initialized here is bound to its context.
     */
    private EglBase rootEglBase = null;
    private Map<Integer, SurfaceViewRenderer> surfaceViewMap = null;
    private Map<Integer, VideoRenderer> videoRendererMap = null;

    public static void initializeWithExternalRenderers(boolean value){
        externalRenderers = value;
    }
    public static boolean areExternalRenderersEnabled(){
        return externalRenderers;
    }

    private static void initBmeIntegration() {
        instance = new BMEIntegration();
    }

    private BMEIntegration() {
        rootEglBase = new EglBase();
        surfaceViewMap = new HashMap<Integer, SurfaceViewRenderer>();
        videoRendererMap = new HashMap<Integer, VideoRenderer>();
    }

    /**
     * Precondition: an instance must exist, since instance is dereferenced without a check. Views
     * and renderers still in the maps are not released here; releaseRenderer does that per id.
     */
    private static void releaseBmeIntegration() {
        instance.releaseEglContext();
        instance = null;
    }

    /**
     * Releases the view before its VideoRenderer for the same id; each step does nothing when the
     * id has no entry.
     */
    private static void releaseRenderer(int streamId) {
        if(instance != null) {
            instance.releaseRendererView(streamId);
            instance.releaseVideoRenderer(streamId);
        }
    }

    private static void setSurfaceView(Object videoView, final boolean mirror, final long streamHandler, final int rendererId) {
        if (instance != null) {
            if (videoView instanceof SurfaceViewRenderer) {
                final SurfaceViewRenderer v = (SurfaceViewRenderer) videoView;
                // Setup is posted to the view's message queue so init runs on the view's thread.
                // The instance is read again inside the Runnable because it may be released
                // between posting and running, in which case the view is left alone.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        BMEIntegration current = instance;
                        if (current != null) {
                            current.initializeVideoRenderer(v,mirror,streamHandler,rendererId);
                        }
                    }
                });
            } else {
                Log.e(TAG, "Please check if view is a SurfaceViewRenderer");
            }
        }
    }

    public synchronized void initializeVideoRenderer(SurfaceViewRenderer view, boolean mirror, long streamHandler, int rendererId) {
        view.init(rootEglBase.getContext(), null);
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        view.setMirror(mirror);
        // Putting an existing rendererId replaces both map entries without disposing the older
        // renderer or view.
        VideoRenderer videoRenderer = new VideoRenderer(view,streamHandler);
        view.requestLayout();
        surfaceViewMap.put(rendererId,view);
        videoRendererMap.put(rendererId,videoRenderer);
    }

    public synchronized void releaseVideoRenderer(int rendererId) {
        VideoRenderer videoRenderer = videoRendererMap.get(rendererId);
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRendererMap.remove(rendererId);
        }
    }

    public synchronized void releaseRendererView(int rendererId) {
        SurfaceViewRenderer rendererView = surfaceViewMap.get(rendererId);
        if(rendererView != null) {
            rendererView.release();
            surfaceViewMap.remove(rendererId);
        }
    }

    /**
     * Both maps are set to null too, so the other synchronized methods must not be called on this
     * object afterwards.
     */
    public synchronized void releaseEglContext() {
        if(rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        surfaceViewMap = null;
        videoRendererMap = null;
    }
}
