/*
 * Runs end-to-end jobs on the Contacts tab. The signed-in user's contact store is seeded through a
 * second XMPP session, the UI is driven on the main screen and on its add and group screens, and
 * results are checked on screen and by reading the store back over that second session. Each test
 * assigns the main field before any UI helper runs, and every wait goes through until, which
 * advances the main looper's clock in small steps until a condition holds. store and stored wrap
 * PrivateDataManager calls made through alice, which opens a connection for each call and
 * disconnects it in a finally block. The n suffix is added to each name created, so a search for n
 * narrows the list to this run's entries.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ContactGroupActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.android.common.view.ContactFilterSpinner;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ContactStoreParser;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.stubs.host.AppStart;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Jobs 4-6 from the Contacts tab of the main screen: the list (roster and contact store), filter, search and card;
 * contacts and groups added, edited and removed in the contact store on prosody (read by alice's own client); the
 * XSI enterprise directory.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @Rule
    public final SignedInUser user = new SignedInUser();

    /**
     * This is the remainder of System.nanoTime modulo 100000, computed for each test instance; for
     * example 123456789 gives "56789", and smaller remainders give fewer digits.
     */
    private final String n = Long.toString(System.nanoTime() % 100000);
    /**
     * This stays null until a test assigns it, and texts, search, filter, card, open and groupMenu
     * all dereference it.
     */
    private MainActivity main;

    @Test
    public void listShowsRosterAndStoreAndIsFilteredSearchedAndOpensACard() throws Exception {
        // The contact is written before the main screen opens, so the list must show it from the
        // first load.
        store("<contact id='1'><display_name>Abby " + n + "</display_name>"
                + "<communication type='home_phone'>5550100</communication></contact>"); // from alice's other device
        // The second account accepts every subscription request; the finally block disconnects it
        // even when an assertion fails.
        SignedInUser.befriend();
        XMPPConnection bob = SignedInUser.xmpp("bob", "job4");
        bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        try {
            main = user.mainScreen();
            see("Bob", "Abby " + n);
            // "zq" matches nothing; "bo" narrows the search results so that tap can find Bob's row
            // in contactListView.
            search("zq");
            see("No matches");
            search("bo");
            tap(main.findViewById(R.id.contactListView), "Bob");
            see("bob@belrito.test", "Available"); // his card
            search("");
            filter("Online");
            View list = main.findViewById(R.id.contactExpandableListView);
            // The row helper looks only at laid-out rows, so this waits until Bob's row is shown
            // and Abby's is not.
            until("only Bob online", () -> row(list, "Bob") != null && row(list, "Abby " + n) == null);
            filter("Local address book");
            see("No contacts");
            filter("All");
            card(R.id.subscribe); // "Unsubscribe": presence is no longer shared either way
            // After the app unsubscribes, the check waits on the other side: the second account's
            // roster entry for the user must reach type none.
            until("bob's roster", () -> bob.getRoster().getEntry(SignedInUser.USER).getType() == ItemType.none);
            until("no status", () -> !texts().contains("Available"));
        } finally {
            bob.disconnect();
        }
    }

    @Test
    public void directoryIsSearchedAndAnEntryAddedToThePhonesContacts() throws Exception {
        main = user.mainScreen();
        filter("Directory");
        // With two letters the directory is not searched and a hint is shown; three letters return
        // a match.
        search("Co"); // too short
        see("Please enter at least 3 letters to search the directory.");
        search("Coo");
        see("Carol Cooper", "2025550103");
        tap(main.findViewById(R.id.directoryListView), "Carol Cooper");
        see("Work phone", "103", "Add to contacts");
        main.findViewById(R.id.addtocontact).performClick();
        // Add to contacts starts an insert-or-edit intent, and the test checks its name and phone
        // extras instead of running the contacts app.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("Carol Cooper", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("2025550103", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void contactsAreAddedEditedMadeFavouriteAndRemoved() throws Exception {
        main = user.mainScreen();
        ContactAddActivity add = open(R.id.addimcontact, ContactAddActivity.class);
        // Pressing OK with empty fields must only show a toast.
        add.findViewById(R.id.ok).performClick();   // nothing typed
        assertEquals(add.getString(R.string.please_input_contact_information), ShadowToast.getTextOfLatestToast());
        type(add, R.id.displayname, "Dave " + n);
        // Only the local part is typed here; the roster lookup below uses the full id with the
        // domain.
        type(add, R.id.chat_id, "dave" + n);   // the domain is added
        add.findViewById(R.id.ok).performClick();
        ContactAddActivity conference = open(R.id.addconferencecontact, ContactAddActivity.class);
        type(conference, R.id.displayname, "Bridge " + n);
        type(conference, R.id.confNumberEditText, "5550199");
        type(conference, R.id.pin1EditText, "4321");
        conference.findViewById(R.id.ok).performClick();
        // This menu entry hands off to the phone's contacts through an insert-or-edit intent, and
        // only the intent's action is checked.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.addlocalcontact, 0);   // to the phone's contacts
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(main).getNextStartedActivity().getAction());
        search(n);   // the list holds more than a screen shows
        see("Dave " + n, "Bridge " + n);
        // In the store's text form, "name;" means an ungrouped entry that is not a favourite, so
        // both new contacts must appear this way.
        stored("both contacts", text -> text.contains("Dave " + n + ";") && text.contains("Bridge " + n + ";"));
        // The roster entry, read over a separate session, carries the display name typed in the
        // add screen.
        assertEquals("Dave " + n, alice(c -> c.getRoster().getEntry("dave" + n + "@belrito.test").getName()));

        tap(main.findViewById(R.id.contactListView), "Dave " + n);
        card(R.id.favorite);
        // Marking the contact as a favourite changes the stored entry to "name*;".
        stored("the favourite", text -> text.contains("Dave " + n + "*;"));
        card(R.id.edit);
        // After Edit, the same card fragment shows edit fields; saving must keep the star and drop
        // the old name.
        View card = card();
        ((EditText) card.findViewById(R.id.displayname_edit)).setText("David " + n);
        card.findViewById(R.id.ok_button).performClick();
        stored("the new name", text -> text.contains("David " + n + "*;") && !text.contains("Dave " + n));
        card(R.id.remove);
        // Remove asks for confirmation; after OK the contact leaves the store, the screen and the
        // roster, while Bridge stays.
        confirm();
        stored("David removed", text -> !text.contains("David " + n) && text.contains("Bridge " + n + ";"));
        until("David gone", () -> !texts().contains("David " + n));
        assertNull(alice(c -> c.getRoster().getEntry("dave" + n + "@belrito.test")));
    }

    /** Groups are managed in the tablet layout: its add button's menu and a group header's menu. */
    @Test
    @Config(qualifiers = "xlarge")
    public void groupsAreCreatedEditedAndRemoved() throws Exception {
        // One contact is seeded so the new group has a member to pick.
        store("<contact id='1'><display_name>Abby " + n + "</display_name>"
                + "<communication type='home_phone'>5550100</communication></contact>");
        main = user.mainScreen();
        see("Abby " + n);
        main.findViewById(R.id.add_contact_bottom_bar).performClick();
        until("the add menu", () -> texts().contains("Add group"));
        // The bottom bar's add button fills an overflow container, and the first ListView inside
        // it is that menu.
        tap(SignedInUser.first(main.findViewById(R.id.addContactMenuOverflowContainer), ListView.class), "Add group");
        ContactGroupActivity group = open(ContactGroupActivity.class);
        // Saving without a name shows the toast "Group name".
        saveGroup(group);   // no name
        assertEquals("Group name", ShadowToast.getTextOfLatestToast());
        type(group, R.id.group_name, "Team " + n);
        tap(group.findViewById(R.id.group_contacts), "Abby " + n);
        saveGroup(group);
        // "Team n:Abby n,;" is a group whose only member is Abby.
        stored("the group", text -> text.contains("Team " + n + ":Abby " + n + ",;"));

        // groupMenu finds the header by its text followed by " (1)", the count of members in the
        // group.
        groupMenu("Team " + n, "Edit group");
        ContactGroupActivity edit = open(ContactGroupActivity.class);
        type(edit, R.id.group_name, "Crew " + n);
        saveGroup(edit);
        stored("the new name", text -> text.contains("Crew " + n + ":Abby " + n + ",;")
                && !text.contains("Team " + n));
        groupMenu("Crew " + n, main.getString(R.string.remove));
        // Removing the group keeps Abby as a plain stored contact.
        stored("the group removed", text -> !text.contains("Crew " + n) && text.contains("Abby " + n + ";"));
        until("the group gone", () -> !texts().contains("Crew " + n + " (1)"));
    }

    /** Lets the app run, its clock going on as a phone's would, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) {
        // Each poll advances the main looper's clock by 10 milliseconds and runs the tasks that
        // fall due, so delayed posts and animations progress between checks; 20000 is the limit
        // passed to waitFor.
        SignedInUser.waitFor(what, 20000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    private List<String> texts() {
        return AppStart.visibleTexts(main);
    }

    private void see(String... shown) {
        // The texts are awaited one after another, each with its own wait.
        for (String text : shown) {
            until(text, () -> texts().contains(text));
        }
    }

    /** Opens the filter's drop down and taps an entry. */
    private void filter(String title) {
        // The first ContactFilterSpinner under the window is used. Its drop-down PopupWindow is
        // read by reflection from the private field "dropDown" of the spinner's "listener" field.
        ContactFilterSpinner spinner = SignedInUser.first(main.getWindow().getDecorView(), ContactFilterSpinner.class);
        spinner.performClick();
        PopupWindow dropDown = ReflectionHelpers.getField(ReflectionHelpers.getField(spinner, "listener"), "dropDown");
        ListView list = (ListView) dropDown.getContentView();
        // Entries that are not ContactFilterItem are skipped, and each entry whose title matches
        // is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ContactFilterItem
                    && title.equals(((ContactFilterItem) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        // This fails if the popup is still showing after the loop, for example when no entry had
        // the title.
        assertFalse(dropDown.isShowing());
    }

    private void search(String text) {
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The query is set without submitting, so the list filters as the user types; an empty
        // string clears the search.
        search.setQuery(text, false);
    }

    /** The shown row of a list that shows the text. */
    private static View row(View list, String text) {
        // Only laid-out children are scanned, so a row scrolled off screen yields null; the tests
        // therefore narrow the list by search or scroll to the top first.
        for (int i = 0; i < ((AbsListView) list).getChildCount(); i++) {
            View row = ((AbsListView) list).getChildAt(i);
            if (SignedInUser.withText(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    private static void tap(View list, String text) {
        until(text, () -> row(list, text) != null);
        // getPositionForView turns the row into its adapter position, so the click reports the
        // item's position rather than the child index.
        int position = ((AbsListView) list).getPositionForView(row(list, text));
        ((AbsListView) list).performItemClick(row(list, text), position, position);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** An entry of the open contact card's menu. */
    private void card(int item) {
        ((Toolbar) card().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(item, 0);
    }

    /** The open contact card. */
    private View card() {
        String tag = "CONTACT_DETAIL_FRAGMENT_TAG";
        // The helper waits until the card fragment exists and then returns its view, which is null
        // if the fragment has none yet.
        until("the card", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void confirm() {
        // This taps the view labelled OK in the latest dialog.
        SignedInUser.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
    }

    /** An entry of the Contacts tab's "add contact" menu, opening a screen. */
    private <T extends Activity> T open(int item, Class<T> type) {
        // The menu entry is expected to start an activity, which open(type) then builds.
        shadowOf(main).getOptionsMenu().performIdentifierAction(item, 0);
        return open(type);
    }

    private <T extends Activity> T open(Class<T> type) {
        // The started intent must target the expected class, and the activity is built from that
        // same intent so its extras arrive. setup runs it up to the resumed state.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void saveGroup(Activity group) {
        Toolbar toolbar = group.findViewById(R.id.tool_bar);
        // The save action is taken to be the first item of the toolbar's menu.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
    }

    /** An entry of the menu of a group of one contact (its header's overflow button). */
    private void groupMenu(String group, String entry) {
        ExpandableListView list = main.findViewById(R.id.contactExpandableListView);
        until(group, () -> {
            // Scrolling to the top on every poll brings the group headers into the laid-out rows
            // that row searches.
            list.setSelection(0);   // the user scrolls up to the groups
            return row(list, group + " (1)") != null;
        });
        // After the header's overflow button opens a dialog, the entry is tapped in the first
        // ListView of that dialog.
        row(list, group + " (1)").findViewById(R.id.group_overflow).performClick();
        see(entry);
        tap(SignedInUser.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), entry);
    }

    /** alice's other device writes her contact store (the contacts given) to prosody's private storage. */
    private static void store(String contacts) {
        alice(c -> {
            // A fresh timestamp entry is written before the contact storage itself, both under the
            // same private-storage namespace.
            PrivateDataManager storage = new PrivateDataManager(c, SignedInUser.USER);
            storage.setPrivateData(data("timestamp", "" + System.nanoTime()));
            storage.setPrivateData(data("contact_storage",
                    "<addressbook><contacts>" + contacts + "</contacts></addressbook>"));
            return null;
        });
    }

    private static PrivateData data(String name, String content) {
        // toXML wraps the content unescaped in an element with the namespace, so callers pass
        // ready-made XML.
        return new PrivateData() {
            public String getElementName() {
                return name;
            }

            public String getNamespace() {
                return "bsft-private-storage";
            }

            public String toXML() {
                return "<" + name + " xmlns='bsft-private-storage'>" + content + "</" + name + ">";
            }
        };
    }

    /** Waits for alice's contact store, read by her other device: "name;" ("name*;" a favourite), "group:member,;". */
    private static void stored(String what, Predicate<String> holds) {
        // A parser is registered for contact_storage, so getPrivateData returns an Addressbook
        // built by ContactStoreParser; this runs on each call to stored.
        PrivateDataManager.addPrivateDataProvider("contact_storage", "bsft-private-storage",
                ContactStoreParser::getAddressbook);
        until(what, () -> {
            Addressbook book = alice(c -> (Addressbook) new PrivateDataManager(c, SignedInUser.USER)
                    .getPrivateData("contact_storage", "bsft-private-storage"));
            StringBuilder text = new StringBuilder();
            // Every contact is cast to ExtendedContact. Contacts come first ("name;" or "name*;"),
            // then each group ("group:" and "member," for each member, then ";"). For example, a
            // favourite Dave and a group Team holding Abby give "Dave 5*;Abby 5;Team 5:Abby 5,;".
            for (AbstractContact contact : book.getContactList()) {
                text.append(contact.getDisplayName()).append(((ExtendedContact) contact).isFavorite() ? "*;" : ";");
            }
            for (Group group : book.getGroupList()) {
                text.append(group.getName()).append(':');
                group.getContacts().forEach(contact -> text.append(contact.getDisplayName()).append(','));
                text.append(';');
            }
            return holds.test(text.toString());
        });
    }

    /**
     * This lets the lambdas passed to alice throw checked exceptions.
     */
    private interface Use<T> {
        T on(XMPPConnection connection) throws Exception;
    }

    /** What alice's own client (her other device) does on prosody. */
    private static <T> T alice(Use<T> use) {
        try {
            // Each call opens a new connection for alice with the second argument "other". Any
            // exception, including one thrown by use, is rethrown as an AssertionError so that
            // lambdas calling alice need no throws clause.
            XMPPConnection alice = SignedInUser.xmpp("alice", "other");
            try {
                return use.on(alice);
            } finally {
                alice.disconnect();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
