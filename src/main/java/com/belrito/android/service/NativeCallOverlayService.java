/*
 * Shows a draggable panel in its own window on top of other apps while the service runs, and
 * brings the user back to the launcher activity when the panel is clicked. Each start command
 * rebuilds the panel, attaches it through the window manager, and installs a click listener and a
 * touch listener. The touch listener moves the window by rewriting the shared layout params and
 * also decides whether to fire the click. The panel reference is the only state kept across calls,
 * and onDestroy detaches it, so stopping the service removes the panel.
 */
package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Overlay service, shows a movable panel over other apps that brings the user
 * back to the application when tapped.
 */

public class NativeCallOverlayService extends Service {
    /** The call control panel. */
    private RelativeLayout callControlPanel;

    /** The window manager. */
    private WindowManager windowManager;

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) { 
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without this step, a repeated start would attach a second panel and lose the reference
        // to the first, leaving it on screen with no way to remove it. Detaching first keeps at
        // most one panel attached.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (callControlPanel != null) {
            windowManager.removeView(callControlPanel);
            callControlPanel = null;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        callControlPanel = (RelativeLayout) inflater.inflate(R.layout.native_call_overlay, null);

        // The panel uses wrap-content size and the phone window type, which draws over other apps.
        // Not-focusable means key events and the keyboard still go to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With centre gravity, params.x and params.y are offsets from the screen centre, so the
        // panel starts at zero offset.
        params.gravity = Gravity.CENTER;

        windowManager.addView(callControlPanel, params);
        callControlPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.createSingleTopActivityIntent(
                        NativeCallOverlayService.this, LauncherActivity.class);
                ClientCommonApplication.getInstance().startActivity(intent);
                // Stopping the service runs onDestroy, which detaches the panel.
                stopSelf();
            }
        });
        callControlPanel.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime = 0;
            private long touchEndTime = 0;
            private int maxClickOffset = ViewConfiguration.getTouchSlop();
            private int finalTouchX;
            private int finalTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records where the window and the finger started; every later move is
                    // measured against these values.
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    touchStartTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    touchEndTime = System.currentTimeMillis();
                    if ((touchEndTime - touchStartTime) <= ViewConfiguration.getTapTimeout()) {
                        if (maxClickOffset < Math.abs(finalTouchX - initialTouchX)
                                && maxClickOffset < Math.abs(finalTouchY - initialTouchY)) {
                            v.performClick();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The new position is the starting window offset plus the finger's raw travel.
                    // For example, a window at 0 with the finger down at 100 and now at 130 gives
                    // params.x of 30. Updating the layout then moves the window on screen.
                    finalTouchX = initialX + (int) (event.getRawX() - initialTouchX);
                    params.x = finalTouchX;
                    finalTouchY = initialY + (int) (event.getRawY() - initialTouchY);
                    params.y = finalTouchY;
                    windowManager.updateViewLayout(callControlPanel, params);
                    break;
                default:
                    // Returning false for other actions, such as cancel, leaves them unhandled.
                    return false;
                }
                return true;
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because destroy can come before any start command has attached a panel, and
        // removing a view the window manager does not hold throws.
        if (callControlPanel != null) {
            windowManager.removeView(callControlPanel);
            callControlPanel = null;
        }
    }
}
