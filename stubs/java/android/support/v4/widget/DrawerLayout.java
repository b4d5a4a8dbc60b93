// Stand-in for the support library's android.support.v4.widget.DrawerLayout: a FrameLayout whose children with a
// start or end layout_gravity are drawers, hidden until opened; a touch outside an open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;
    public static final int STATE_IDLE = 0;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;
    private int lockModeLeft = LOCK_MODE_UNLOCKED;
    private int lockModeRight = LOCK_MODE_UNLOCKED;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Left or right for a drawer child, 0 for content. */
    private int edgeOf(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        return absolute(gravity);
    }

    private int absolute(int gravity) {
        int h = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return h == Gravity.LEFT || h == Gravity.RIGHT ? h : 0;
    }

    private View findDrawer(int gravity) {
        int edge = absolute(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (edge != 0 && edgeOf(child) == edge) {
                return child;
            }
        }
        return null;
    }

    private View requireDrawer(View view) {
        if (view == null || view.getParent() != this || edgeOf(view) == 0) {
            throw new IllegalArgumentException("View " + view + " is not a drawer of " + this);
        }
        return view;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (edgeOf(child) != 0) {
            // A closed drawer is GONE, and an open one is drawn over the content at its
            // FrameLayout gravity with no scrim. The support DrawerLayout slides drawers in from
            // off screen and dims the content behind them.
            child.setVisibility(View.GONE);
        }
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        openDrawer(drawer);
    }

    public void openDrawer(View drawerView) {
        requireDrawer(drawerView);
        if (drawerView.getVisibility() == View.VISIBLE) {
            return;
        }
        drawerView.setVisibility(View.VISIBLE);
        drawerView.bringToFront();
        // The listener hears the whole open at once: a single slide at offset 1, then opened, then
        // idle. The support class reports settling states and intermediate offsets while it
        // animates.
        if (listener != null) {
            listener.onDrawerSlide(drawerView, 1f);
            listener.onDrawerOpened(drawerView);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        closeDrawer(drawer);
    }

    public void closeDrawer(View drawerView) {
        requireDrawer(drawerView);
        if (drawerView.getVisibility() != View.VISIBLE) {
            return;
        }
        drawerView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onDrawerSlide(drawerView, 0f);
            listener.onDrawerClosed(drawerView);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (edgeOf(child) != 0) {
                closeDrawer(child);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawerView) {
        return requireDrawer(drawerView).getVisibility() == View.VISIBLE;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** Locks both drawers: a locked-closed drawer closes, a locked-open one opens. */
    public void setDrawerLockMode(int lockMode) {
        lockModeLeft = lockMode;
        lockModeRight = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        } else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            for (int i = 0; i < getChildCount(); i++) {
                if (edgeOf(getChildAt(i)) != 0) {
                    openDrawer(getChildAt(i));
                }
            }
        }
    }

    public int getDrawerLockMode(int gravity) {
        return absolute(gravity) == Gravity.RIGHT ? lockModeRight : lockModeLeft;
    }

    /** The drawer's edge shadow: not drawn by this stand-in, whose drawers are plain children. */
    public void setDrawerShadow(int resId, int gravity) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No touch opens a drawer here, whereas the support DrawerLayout lets a swipe from an
        // unlocked edge pull one out.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int edge = edgeOf(child);
                if (edge != 0 && child.getVisibility() == View.VISIBLE
                        && getDrawerLockMode(edge) != LOCK_MODE_LOCKED_OPEN
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    closeDrawer(child);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
