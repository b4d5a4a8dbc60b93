package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.belrito.android.common.adapter.ContactListExpandableAdapter;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.xmpp.android.extended.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupOverflowFragmentTest {

    /** The contact list's host (MainActivity on a tablet) hears the group command chosen. */
    public static class Host extends FragmentActivity implements GroupOverflowEventListener {
        final List<String> events = new ArrayList<String>();
        Group group;

        @Override
        public void onEditGroup(Group group) {
            events.add("edit");
            this.group = group;
        }

        @Override
        public void onRemoveGroup(Group group) {
            events.add("remove");
            this.group = group;
        }

        @Override
        public void onStartGroupChat(Group group) {
            events.add("chat");
            this.group = group;
        }
    }

    @Test
    public void chosenCommandGoesToTheHostWithTheGroup() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Group friends = new Group();
        friends.setId(5);
        friends.setName("Friends");
        GroupOverflowFragment dialog = new GroupOverflowFragment();
        Bundle location = new Bundle();
        location.putInt("LOC_LEFT", 300);
        location.putInt("LOC_TOP", 100);
        location.putInt("LOC_RIGHT", 340);
        location.putInt("LOC_BOTTOM", 140);
        dialog.setArguments(location);
        dialog.setGroup(friends);
        dialog.show(host.getSupportFragmentManager(), ContactListExpandableAdapter.GROUP_OVERFLOW_FRAGMENT_TAG);
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) dialog.getDialog().findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();

        assertEquals("[chat]", host.events.toString());
        assertSame(friends, host.group);
        assertNull(host.getSupportFragmentManager().findFragmentByTag(ContactListExpandableAdapter.GROUP_OVERFLOW_FRAGMENT_TAG));
    }
}
