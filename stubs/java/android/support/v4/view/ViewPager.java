// Stand-in for the support library's android.support.v4.view.ViewPager: shows one page of its PagerAdapter at a
// time, keeping the pages within the offscreen limit alive (hidden); setCurrentItem or a horizontal swipe switches
// pages, without the animated scroll of the real view.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private OnPageChangeListener listener;
    private PagerAdapter adapter;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private boolean populating;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            adapter.finishUpdate(this);
            items.clear();
            currentItem = 0;
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed) {
            for (OnPageChangeListener l : pageListeners()) {
                l.onPageSelected(item);
            }
            for (OnPageChangeListener l : pageListeners()) {
                l.onPageScrolled(item, 0f, 0);
            }
        }
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit != offscreenPageLimit) {
            offscreenPageLimit = limit;
            populate();
        }
    }

    /** Deprecated form: the one listener besides those added. */
    public void setOnPageChangeListener(OnPageChangeListener l) {
        listener = l;
    }

    public void addOnPageChangeListener(OnPageChangeListener l) {
        listeners.add(l);
    }

    public void removeOnPageChangeListener(OnPageChangeListener l) {
        listeners.remove(l);
    }

    private List<OnPageChangeListener> pageListeners() {
        List<OnPageChangeListener> all = new ArrayList<>(listeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    /** Creates the pages around the current one, destroys the others, and shows the current one only. */
    private void populate() {
        if (adapter == null || populating) {
            return;
        }
        populating = true;
        try {
            int count = adapter.getCount();
            adapter.startUpdate(this);
            int start = Math.max(0, currentItem - offscreenPageLimit);
            int end = Math.min(count - 1, currentItem + offscreenPageLimit);
            for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
                ItemInfo ii = it.next();
                if (ii.position < start || ii.position > end) {
                    it.remove();
                    adapter.destroyItem(this, ii.position, ii.object);
                }
            }
            for (int p = start; p <= end; p++) {
                if (infoForPosition(p) == null) {
                    items.add(new ItemInfo(adapter.instantiateItem(this, p), p));
                }
            }
            ItemInfo current = infoForPosition(currentItem);
            adapter.setPrimaryItem(this, currentItem, current == null ? null : current.object);
            adapter.finishUpdate(this);
        } finally {
            populating = false;
        }
        updatePageVisibility();
        requestLayout();
    }

    private void dataSetChanged() {
        int count = adapter.getCount();
        int newCurrent = currentItem;
        adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
            ItemInfo ii = it.next();
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
                if (ii.position == currentItem) {
                    newCurrent = Math.max(0, Math.min(currentItem, count - 1));
                }
            } else if (newPos != ii.position) {
                if (ii.position == currentItem) {
                    newCurrent = newPos;
                }
                ii.position = newPos;
            }
        }
        adapter.finishUpdate(this);
        currentItem = Math.max(0, Math.min(newCurrent, Math.max(0, count - 1)));
        populate();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private void updatePageVisibility() {
        for (int i = 0; i < getChildCount(); i++) {
            updatePageVisibility(getChildAt(i));
        }
    }

    private void updatePageVisibility(View child) {
        if (adapter == null) {
            return;
        }
        ItemInfo ii = infoForChild(child);
        // A child that no adapter page claims is hidden too, so a decor view such as a title strip
        // goes INVISIBLE here; the support ViewPager keeps its decor views shown.
        child.setVisibility(ii != null && ii.position == currentItem ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updatePageVisibility(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int ws = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(ws, hs);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Every shown child fills the same padded area, one over another. The support
                // ViewPager lays its pages side by side and scrolls between them.
                child.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(),
                        b - t - getPaddingBottom());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - downX;
            // This reports SCROLL_STATE_DRAGGING again on each later move past the slop. The
            // support ViewPager reports a state only when it changes.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY)) {
                dragging = true;
                for (OnPageChangeListener l : pageListeners()) {
                    l.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                }
            }
            break;
        default:
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            return adapter != null;
        case MotionEvent.ACTION_MOVE:
            onInterceptTouchEvent(ev);
            return true;
        case MotionEvent.ACTION_UP:
            float dx = ev.getX() - downX;
            if (dragging) {
                // Any drag past the slop moves exactly one page, chosen by the sign of dx: a left
                // swipe (dx < 0) goes to the next page. The support ViewPager weighs drag distance
                // and fling speed, and can snap back to the same page.
                setCurrentItem(dx < 0 ? currentItem + 1 : currentItem - 1);
            }
            endDrag();
            return true;
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            return true;
        default:
            return true;
        }
    }

    private void endDrag() {
        if (dragging) {
            dragging = false;
            for (OnPageChangeListener l : pageListeners()) {
                // Idle follows dragging directly, with no settling state between them as the
                // support ViewPager reports.
                l.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
        }
    }
}
