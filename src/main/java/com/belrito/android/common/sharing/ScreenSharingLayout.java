/*
 * Turns touch input into a pinch-zoom scale, clamped between 1 and 4, and drag offsets. It reports
 * them to a ScreenSharingLayoutListsner. Touch handling is installed only when a listener is set.
 * The onTouch handler updates the mode and offsets, then feeds the event to the
 * ScaleGestureDetector, whose onScale adjusts the scale. resetScale clears all of this state when
 * the owner refits the content.
 */
package com.belrito.android.common.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ScreenSharingLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final int MODE_NONE = 1;
    private static final int MODE_DRAG = 2;
    private static final int MODE_ZOOM = 3;

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4.0f;

    private int mode = MODE_NONE;
    private float scale = 1.0f;
    /**
     * Last accepted pinch factor. Zero means none has been accepted yet, so the next factor is
     * taken without a sign check.
     */
    private float lastScaleFactor = 0f;

    private float startX = 0f;
    private float startY = 0f;
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offsets saved at finger lift, so the next drag continues from where the last one ended.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    private final ScaleGestureDetector scaleDetector;

    public ScreenSharingLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public ScreenSharingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public ScreenSharingLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    private ScreenSharingLayoutListsner listener;
    /**
     * Touch events are only handled after this is called, and every event is consumed.
     */
    public void setScreenSharingLayoutListsner(ScreenSharingLayoutListsner listener){
        this.listener = listener;
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        // Dragging starts only when zoomed in. At scale 1 a single finger does not
                        // move the content.
                        if(scale > MIN_ZOOM){
                            mode = MODE_DRAG;
                            startX = event.getX() - prevDx;
                            startY = event.getY() - prevDy;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        mode = MODE_ZOOM;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        mode = MODE_DRAG;
                        // Re-anchors the start point to the finger that stays down, so the offset
                        // does not jump when one finger of a pinch lifts.
                        int remaining = event.getActionIndex() == 0 ? 1 : 0;
                        startX = event.getX(remaining) - dx;
                        startY = event.getY(remaining) - dy;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mode = MODE_NONE;
                        prevDx = dx;
                        prevDy = dy;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mode == MODE_DRAG) {
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;
                        }
                        break;
                    }
                }
                scaleDetector.onTouchEvent(event);
                // The scale is clamped so it never drops below MIN_ZOOM, so in drag mode the
                // current offsets are reported on every event. Forbidding the parent to intercept
                // keeps the drag from being taken over by an enclosing view.
                if (mode == MODE_DRAG && scale >= MIN_ZOOM) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if(listener != null) listener.onMoveEvent(dx, dy, scale);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();

        // A factor whose sign differs from the previously accepted one is discarded, and tracking
        // is reset so the next factor is accepted.
        boolean isFailureScale = lastScaleFactor != 0f && Math.signum(scaleFactor) != Math.signum(lastScaleFactor);
        if (isFailureScale) {
            lastScaleFactor = 0;
        } else {
            scale *= scaleFactor;
            // Example: scale 3.5 times factor 1.3 gives 4.55, which is clamped to 4.0 before it is
            // reported.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
            if(listener != null) listener.onScaleChanged(scale);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Clears zoom and drag state without notifying the listener.
     */
    public void resetScale(){
        mode = MODE_NONE;
        scale = 1.0f;
        lastScaleFactor = 0f;

        startX = 0f;
        startY = 0f;
        dx = 0f;
        dy = 0f;
        prevDx = 0f;
        prevDy = 0f;
    }
}
