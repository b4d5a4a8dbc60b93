package com.belrito.android.common.adapter;

import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of the main screen's tabs: one fragment per tab, known by the tab's tag
 * ("contacts", "call", "im", "history", "rooms"), shown in the {@link ViewPager} and
 * kept in step with the {@link TabLayout}: a swiped page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final FragmentActivity activity;
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    /**
     * tabs and tags hold the same tags in the same order; a tag must be added only once, or tags
     * lists it twice while tabs keeps one entry.
     */
    private final LinkedHashMap<String, Class<?>> tabs = new LinkedHashMap<String, Class<?>>();
    private final List<String> tags = new ArrayList<String>();
    /** Fragments created for pages the pager has not added yet. */
    private final Map<String, Fragment> created = new HashMap<String, Fragment>();

    public TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        // The adapter attaches itself to the pager here, before any tab is added.
        viewPager.setAdapter(this);
    }

    /** Adds the page of a tab (its icon is the tab's); its fragment is made from fragmentClass when first needed. */
    public void addTab(String tag, Drawable icon, Class<?> fragmentClass) {
        tabs.put(tag, fragmentClass);
        tags.add(tag);
        // Tells the pager the page count changed.
        notifyDataSetChanged();
    }

    /** The tags of the tabs, in their order, with their fragment classes. */
    public Map<String, Class<?>> getTabs() {
        return tabs;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    /** The fragment of the page at position, made if there is none yet. */
    @Override
    public Fragment getItem(int position) {
        String tag = tags.get(position);
        // A fragment the FragmentManager already holds for this page, e.g. one restored after the
        // activity was recreated, is reused instead of making a second one.
        Fragment fragment = findPage(position);
        if (fragment == null) {
            // Repeated calls before the pager adds the page return the same instance.
            fragment = created.get(tag);
        }
        if (fragment == null) {
            // Fragment.instantiate needs a public no-argument constructor in fragmentClass; the
            // fragment gets no arguments.
            fragment = Fragment.instantiate(activity, tabs.get(tag).getName(), null);
            created.put(tag, fragment);
        }
        return fragment;
    }

    /** The fragment of the tab with the given tag, or null if there is no such tab or page yet. */
    public Fragment getItemByTag(String tag) {
        int position = tags.indexOf(tag);
        if (position < 0) {
            return null;
        }
        Fragment fragment = findPage(position);
        return fragment != null ? fragment : created.get(tag);
    }

    /** A page's id is its tab's tag, so a new adapter finds the page (and view) the tab already has. */
    @Override
    public long getItemId(int position) {
        // Two tags with equal hash codes would share one page id and so one fragment.
        return tags.get(position).hashCode();
    }

    /** Pages are not detached (their views stay, hidden), also when a new adapter takes the pager. */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    private Fragment findPage(int position) {
        // This is the tag FragmentPagerAdapter gives the fragments it adds,
        // "android:switcher:<pager id>:<item id>", so pages the superclass added are found here.
        return activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + getItemId(position));
    }

    public TabLayout.Tab getTabByTag(String tag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Tabs are matched by tag equality with the given string; tabs with no tag are never
            // found, and tag must not be null.
            if (tab != null && tag.equals(tab.getTag())) {
                return tab;
            }
        }
        return null;
    }

    /** Selects the tab with the given tag (its listener then shows the page). */
    public void setCurrentTab(String tag) {
        TabLayout.Tab tab = getTabByTag(tag);
        if (tab != null) {
            tab.select();
        }
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    /** Shows the page and selects the tab of the tag first shown. */
    public void setInitialTab(String tag) {
        // A null or unknown tag falls back to the first page; with no tabs nothing changes.
        int position = tag == null ? -1 : tags.indexOf(tag);
        if (position < 0) {
            position = 0;
        }
        if (position < tags.size()) {
            // false: the page is shown without the scroll animation.
            viewPager.setCurrentItem(position, false);
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null && !tab.isSelected()) {
                tab.select();
            }
        }
    }

    /** From now on a page shown by swiping selects its tab. */
    public void setListeners() {
        // Removing first keeps repeated calls from registering this listener twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        // Tabs already selected are skipped, so a page shown by selecting its tab doesn't select
        // that tab again.
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
