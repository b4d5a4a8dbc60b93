package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactGroupActivityTest {

    private Addressbook addressbook;

    /** Signed in, with alice's address book: Bob and Carol, and the group "Friends" holding Bob. */
    @Before
    public void signedIn() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.setUCConfiguration(new UCConfiguration());
        addressbook = app.getXmppContactManager().getAddressbook();
        ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
        contacts.add(contact(1, "Bob"));
        contacts.add(contact(2, "Carol"));
        addressbook.setContactList(contacts);
        Group friends = new Group();
        friends.setId(5);
        friends.setName("Friends");
        friends.addContact(contacts.get(0));
        addressbook.setGroupList(new ArrayList<Group>(Arrays.asList(friends)));
    }

    private static ExtendedContact contact(int id, String name) {
        ExtendedContact contact = new ExtendedContact();
        contact.setId(id);
        contact.setFirstName(name);
        return contact;
    }

    private static void save(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
    }

    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(ContactGroupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void createsANamedGroupOfTheChosenContacts() {
        Activity activity = open(new Intent(ClientCommonApplication.getInstance(), ContactGroupActivity.class));
        ((EditText) activity.findViewById(R.id.group_name)).setText("Team");
        ((ListView) activity.findViewById(R.id.group_contacts)).setItemChecked(1, true);
        save(activity);

        assertTrue(activity.isFinishing());
        Group team = addressbook.findGroupByName("Team");
        assertEquals(1, team.getContacts().size());
        assertEquals("Carol", team.getContacts().get(0).getDisplayName());
    }

    @Test
    public void editsTheMembersOfAGroup() {
        Activity activity = open(new Intent(ClientCommonApplication.getInstance(), ContactGroupActivity.class)
                .putExtra(ContactGroupActivity.GROUP_ID_EXTRA, 5)
                .putExtra(ContactGroupActivity.IN_GROUP_BUDDIES, new ArrayList<String>(Arrays.asList("1"))));
        ListView list = (ListView) activity.findViewById(R.id.group_contacts);
        assertEquals("Friends", ((EditText) activity.findViewById(R.id.group_name)).getText().toString());
        assertTrue(list.isItemChecked(0));
        list.setItemChecked(0, false);
        list.setItemChecked(1, true);
        save(activity);

        Group friends = addressbook.getGroupById(5);
        assertEquals("Friends", friends.getName());
        assertEquals(1, friends.getContacts().size());
        assertEquals("Carol", friends.getContacts().get(0).getDisplayName());
        assertEquals(1, addressbook.getGroupList().size());
    }

    @Test
    public void aGroupNeedsAName() {
        Activity activity = open(new Intent(ClientCommonApplication.getInstance(), ContactGroupActivity.class));
        save(activity);

        assertEquals(false, activity.isFinishing());
        assertEquals(1, addressbook.getGroupList().size());
    }
}
