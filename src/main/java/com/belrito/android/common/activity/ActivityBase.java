package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.BackgroundEventManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base activity that sets up the action bar and listens for background events while resumed.
 */
public abstract class ActivityBase extends SafeAppCompatActivity implements BackgroundEventListener {

    /**
     * Set in onCreate and used from onPause, onResume and onNewEvent, so those rely on onCreate
     * having run first.
     */
    private BackgroundEventManager backgroundgEventManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // MAKE it flat instead of 3D
            ab.setElevation(0);
            // Show the up button and the title on the ActionBar
            ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            ab.setHomeButtonEnabled(true);
        }
        backgroundgEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
    }

    @Override
    protected void onStop() {
        // The application is told about state changes on both onResume and onStop, so it can track
        // whether any activity is visible.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Dropping the listener while paused stops events from being delivered to an activity that
        // is not in front; onResume sets it again.
        backgroundgEventManager.setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        // we will check here for the events and also define this class as the listener to get any new events
        backgroundgEventManager.checkForEvents(this);
        backgroundgEventManager.setListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewEvent() {
        backgroundgEventManager.checkForEvents(this);
    }

    protected void applyDialogTheme() {
        Window window = getWindow();
        WindowManager wm = getWindowManager();
        // Dim the content behind the window
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 1.0f;
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // The compound assignment truncates to int, e.g. a 1280x800 display gives a 1024x640
        // window.
        size.x *= 0.8f;
        size.y *= 0.8f;
        window.setLayout(size.x, size.y);
    }
}
