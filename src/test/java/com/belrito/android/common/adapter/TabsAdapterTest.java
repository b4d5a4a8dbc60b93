package com.belrito.android.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TabsAdapterTest {

    public static class ContactsPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setText("contacts");
            return text;
        }
    }

    public static class ChatPage extends ContactsPage {
    }

    public static class HistoryPage extends ContactsPage {
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabsAdapter adapter;

    /** The main screen's tabs as MainActivity builds them: a page and a tab per tag. */
    @Before
    public void mainScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new TabLayout(activity);
        viewPager = new ViewPager(activity);
        viewPager.setId(View.generateViewId());
        root.addView(tabLayout);
        root.addView(viewPager, new LinearLayout.LayoutParams(480, 640));
        activity.setContentView(root);

        adapter = new TabsAdapter(activity, tabLayout, viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                adapter.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        String[] tags = {"contacts", "im", "history"};
        Class<?>[] pages = {ContactsPage.class, ChatPage.class, HistoryPage.class};
        for (int i = 0; i < tags.length; i++) {
            adapter.addTab(tags[i], null, pages[i]);
            tabLayout.addTab(tabLayout.newTab().setTag(tags[i]).setCustomView(new TextView(activity)));
        }
        adapter.setInitialTab("im");
        adapter.setListeners();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsOnTheInitialTab() {
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(1, tabLayout.getSelectedTabPosition());
        assertTrue(adapter.getItemByTag("im") instanceof ChatPage);
        assertTrue(adapter.getItemByTag("im").isAdded());
    }

    @Test
    public void selectingATabShowsItsPage() {
        adapter.setCurrentTab("history");
        ShadowLooper.idleMainLooper();

        assertEquals(2, viewPager.getCurrentItem());
        Fragment history = adapter.getItemByTag("history");
        assertTrue(history instanceof HistoryPage);
        assertTrue(history.isAdded());
        assertSame(history, adapter.getItem(2));
        assertSame(adapter.getTabByTag("history"), tabLayout.getTabAt(2));
        assertNull(adapter.getItemByTag("rooms"));
    }

    @Test
    public void swipingToAPageSelectsItsTab() {
        viewPager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();

        assertEquals(0, tabLayout.getSelectedTabPosition());
        assertTrue(adapter.getItemByTag("contacts").isAdded());
    }
}
