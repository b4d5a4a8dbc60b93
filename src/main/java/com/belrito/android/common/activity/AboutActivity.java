/*
 * Shows the about layout; on tablets it first turns its own window into a dimmed floating window
 * sized to 80% of the display, and the action bar home button acts as back.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * This activity shows the about screen.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog styling must be applied before setContentView so that the window attributes
        // and layout size are in place when the content is inflated.
        if (ClientCommonApplication.getInstance().isTablet()) {
            applyDialogTheme();
        }
        setContentView(R.layout.about);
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
        // The compound assignment multiplies as float and truncates back to int, so a 1001 by 701
        // display gives an 800 by 560 window.
        size.x *= 0.8f;
        size.y *= 0.8f;
        window.setLayout(size.x, size.y);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case android.R.id.home:
            // Home is handled as back, but the super call below still runs and its result is
            // returned.
            onBackPressed();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

}
