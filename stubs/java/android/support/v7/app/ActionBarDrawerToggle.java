// Stand-in for the support library's android.support.v7.app.ActionBarDrawerToggle: the action bar's home button
// opens and closes the DrawerLayout's start drawer while the drawer indicator is enabled.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;
    private boolean drawerIndicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** Brings the home button's description in line with the drawer's state. */
    public void syncState() {
        android.app.ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && drawerIndicatorEnabled) {
            actionBar.setHomeActionContentDescription(drawerLayout.isDrawerOpen(GravityCompat.START)
                    ? closeDrawerContentDescRes : openDrawerContentDescRes);
        }
    }

    /**
     * Only stores the flag, while the support library's toggle also swaps the home icon between
     * its drawer indicator and the up arrow at once.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        drawerIndicatorEnabled = enable;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !drawerIndicatorEnabled) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        } else if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Empty here, while the support library's toggle moves its drawer arrow icon along with the
     * slide offset.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
