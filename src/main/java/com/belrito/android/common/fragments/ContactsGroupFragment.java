/*
 * Shows a name field and a multiple-choice list of every extended contact in the address book. The
 * rows whose contact ids were passed in start checked, and the name is prefilled when the passed
 * group id resolves to a group. The contacts field holds the contacts in the same order as the
 * list rows, so row i always stands for contacts.get(i), both when rows are checked and when the
 * group is saved. The toolbar's OK item builds a new Group from the name and the checked rows,
 * stores it locally, sends it through the XMPP manager and notifies contact listeners; the
 * activity finishes only after a successful save.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Creates a contact group of the address book, or edits one (its id and the ids of
 * the contacts in it given): a name and the chosen contacts, saved to the address book
 * on the server.
 */
public class ContactsGroupFragment extends BaseFragment {

    private static final String ARG_GROUP_ID = "GROUP_ID";
    private static final String ARG_IN_GROUP = "IN_GROUP";

    private EditText nameEdit;
    private ListView contactList;
    /**
     * Rebuilt together with the adapter's names in onViewCreated; its indexes must stay aligned
     * with the ListView rows, because isItemChecked(i) is read against contacts.get(i).
     */
    private final List<ExtendedContact> contacts = new ArrayList<ExtendedContact>();

    public ContactsGroupFragment() {
    }

    /**
     * The arguments set here are what getGroup and onViewCreated read. The no-argument constructor
     * sets none, so the screen then treats the group as new, with nothing checked.
     */
    public ContactsGroupFragment(int groupId, ArrayList<String> buddiesInGroup) {
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, groupId);
        args.putStringArrayList(ARG_IN_GROUP, buddiesInGroup);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_group_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEdit = (EditText) view.findViewById(R.id.group_name);
        contactList = (ListView) view.findViewById(R.id.group_contacts);

        Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
        Group group = getGroup(addressbook);
        ArrayList<String> inGroup = getArguments() == null ? null : getArguments().getStringArrayList(ARG_IN_GROUP);

        List<String> names = new ArrayList<String>();
        // Cleared first so that a second onViewCreated on a recreated view does not append
        // duplicates and shift the row-to-contact mapping.
        contacts.clear();
        for (AbstractContact contact : addressbook.getContactList()) {
            if (contact instanceof ExtendedContact) {
                contacts.add((ExtendedContact) contact);
                names.add(contact.getDisplayName());
            }
        }
        contactList.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, names));
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < contacts.size(); i++) {
            // Ids are compared as strings, so a contact with id 7 is checked only if the list
            // holds "7". With no list passed, every row starts unchecked.
            boolean member = inGroup != null && inGroup.contains("" + contacts.get(i).getId());
            contactList.setItemChecked(i, member);
        }
        if (group != null) {
            nameEdit.setText(group.getName());
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setTitle(group == null ? getString(R.string.contact_add_group) : group.getName());
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        MenuItem save = toolbar.getMenu().add(R.string.ok);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // When the name is blank, saveGroup returns false and the screen stays open so the
                // user can type one.
                if (saveGroup()) {
                    getActivity().finish();
                }
                return true;
            }
        });
    }

    private Group getGroup(Addressbook addressbook) {
        Bundle args = getArguments();
        // With no arguments or no group id key, null is returned, which callers treat as creating
        // a new group.
        if (args == null || !args.containsKey(ARG_GROUP_ID)) {
            return null;
        }
        return addressbook.getGroupById(args.getInt(ARG_GROUP_ID));
    }

    /**
     * Writes the group with the given name and the chosen contacts to the address book.
     * @return false when no name is given (nothing is saved)
     */
    boolean saveGroup() {
        // Trimmed, so a name of only spaces counts as empty and is rejected.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), "Group name", Toast.LENGTH_SHORT).show();
            return false;
        }
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XMPPContactManager contactManager = app.getXmppContactManager();
        Addressbook addressbook = contactManager.getAddressbook();
        Group old = getGroup(addressbook);

        // A fresh Group is built instead of changing the stored one. An edited group keeps its old
        // id and order; a new one gets NEW_GROUP_ID.
        Group group = new Group();
        if (old != null) {
            group.setId(old.getId());
            group.setOrder(old.getOrder());
        } else {
            group.setId(Group.NEW_GROUP_ID);
        }
        group.setName(name);
        List<AbstractContact> members = new ArrayList<AbstractContact>();
        // Row i maps to contacts.get(i), so only checked rows become members; unchecking every row
        // saves the group with no contacts.
        for (int i = 0; i < contacts.size(); i++) {
            if (contactList.isItemChecked(i)) {
                members.add(contacts.get(i));
            }
        }
        group.setContacts(members);
        // The local address book is updated before the group is sent to the server, and listeners
        // are told only after both steps.
        addressbook.updateGroup(group);
        app.getXmppManager().editGroup(group, addressbook);
        contactManager.notifyContactDataChanged();
        return true;
    }

    @Override
    public void updateToolbar() {
    }

    @Override
    protected View getFocusPool() {
        return null;
    }
}
