/*
 * Turns the contact manager's contacts into one XMPP contact each and wraps them as
 * ParticipantData rows in a selectable list. When OK is pressed it hands the chosen URIs, plus the
 * session id (null for a new chat), to the GroupChatChooserListener. The factory method used
 * decides the mode: a buddy JID preselects that buddy, while a session id with an occupant list
 * marks occupants as in the chat, so they can't be toggled or returned. Each keystroke in the
 * search field starts a SearchBuddiesTask whose result replaces filteredBuddies, which list clicks
 * index into; buddies stays the master list that onParticipantsChosen reads. The screen closes at
 * once when XMPP is disconnected or no buddies are found.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Lets the user choose several contacts for a group chat: a new one (optionally
 * started from a 1-to-1 chat, whose buddy is chosen already) or an existing room
 * (whose occupants are marked as in the chat and can't be chosen again).
 * The chosen contacts go to the {@link GroupChatChooserListener}.
 */
public class GroupChatChooserFragment extends BaseFragment {

    private static final String ARG_BUDDY_JID = "BUDDY_JID";
    private static final String ARG_SESSION_ID = "SESSION_ID";
    private static final String ARG_IN_CHAT = "IN_CHAT";

    private GroupChatChooserListener groupChatChooserListener;
    private ParticipantAdapter adapter;
    private ArrayList<ParticipantData> buddies = new ArrayList<ParticipantData>();
    /**
     * Starts as the very same list object as buddies; each finished search replaces it, and an
     * empty query puts buddies back.
     */
    private ArrayList<ParticipantData> filteredBuddies = buddies;
    private EditText searchField;
    /**
     * Only the latest search is kept; the previous one is cancelled on every text change.
     */
    private SearchBuddiesTask searchTask;
    private Toolbar toolbar;

    /** A new group chat with the buddy of a 1-to-1 chat. */
    public static GroupChatChooserFragment newInstance(String buddyJid) {
        GroupChatChooserFragment fragment = new GroupChatChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BUDDY_JID, buddyJid);
        fragment.setArguments(args);
        return fragment;
    }

    /** More participants for the group chat sessionId, whose occupants are buddiesInChat. */
    public static GroupChatChooserFragment newInstance(String sessionId, ArrayList<String> buddiesInChat) {
        GroupChatChooserFragment fragment = new GroupChatChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_ID, sessionId);
        args.putStringArrayList(ARG_IN_CHAT, buddiesInChat);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a listener, onParticipantsChosen collects the choice but hands it to no one.
     */
    public void setGroupChatChooserListener(GroupChatChooserListener listener) {
        this.groupChatChooserListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_single_chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Checked before any contact is read; the activity finishes and the list is never built.
        if (!app.isXmppConnected()) {
            Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        initBuddies(getContacts());
        // Empty also when contacts exist but none of them is an XMPPContact, since initBuddies
        // skips the others.
        if (buddies.isEmpty()) {
            Toast.makeText(getActivity(), R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        // At this point filteredBuddies is buddies, so the adapter first shows the full list.
        adapter = new ParticipantAdapter(getActivity(), filteredBuddies, true);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Indexed in filteredBuddies, the list the adapter shows after a search, not in
                // buddies.
                ParticipantData buddy = filteredBuddies.get(position);
                // Occupants of an existing chat ignore taps, so they can never be toggled into the
                // chosen set.
                if (!buddy.isInChat()) {
                    buddy.setSelected(!buddy.isSelected());
                    adapter.updateBuddySelection(itemView);
                }
            }
        });

        searchField = (EditText) view.findViewById(R.id.search_buddies);
        if (searchField != null) {
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (searchTask != null) {
                        // A cancelled AsyncTask does not run onPostExecute, so an older, slower
                        // search cannot overwrite a newer result.
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchBuddiesTask();
                    // The query is trimmed; an empty or all-space query returns the full buddies
                    // list.
                    searchTask.execute(searchField.getText().toString().trim());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.start_group_chat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        MenuItem done = toolbar.getMenu().add(R.string.ok);
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onParticipantsChosen();
                return true;
            }
        });
    }

    /** The online contacts, as XMPP contacts, as the 1-to-1 chooser lists them. */
    private List<AbstractContact> getContacts() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        List<AbstractContact> result = new ArrayList<AbstractContact>();
        // Iterates over a copy of the manager's contact collection rather than the collection
        // itself.
        for (AbstractContact contact : new ArrayList<AbstractContact>(app.getXmppContactManager().getContacts())) {
            if (contact instanceof ExtendedContact) {
                // Only the first JID that yields a contact is used, via break. For example, with
                // JIDs [a, b] where a has no XMPP contact, a temp contact built from the extended
                // contact is added and b is never looked at. So each extended contact gives at
                // most one entry.
                for (String jid : ((ExtendedContact) contact).getJidList()) {
                    AbstractContact jidContact = app.getXmppContactManager().findContactByXmppUri(jid);
                    if (jidContact == null) {
                        jidContact = app.getXmppContactManager().createTempXmppContact((ExtendedContact) contact);
                    }
                    if (jidContact != null) {
                        result.add(jidContact);
                        break;
                    }
                }
            } else {
                // Contacts that are not extended are added as they are; initBuddies later keeps
                // only the XMPPContact ones.
                result.add(contact);
            }
        }
        return result;
    }

    private void initBuddies(List<AbstractContact> contacts) {
        Bundle args = getArguments();
        String buddyJid = args == null ? null : args.getString(ARG_BUDDY_JID);
        ArrayList<String> inChat = args == null ? null : args.getStringArrayList(ARG_IN_CHAT);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        for (AbstractContact contact : contacts) {
            if (!(contact instanceof XMPPContact)) {
                continue;
            }
            XMPPContact xmppContact = (XMPPContact) contact;
            String jid = xmppContact.getUri();
            String name = xmppContact.getDisplayName();
            List<ExtendedContact> extended = app.getXmppContactManager().getAddressbook().getContactsByJid(jid);
            if (extended != null && !extended.isEmpty()) {
                // When the address book has entries for this JID, the first one's display name
                // replaces the XMPP contact's name.
                name = extended.get(0).getDisplayName();
            }
            ParticipantData buddy = new ParticipantData(jid, ParticipantData.getXMPPStatusResId(xmppContact), name);
            // With no buddy JID argument, nothing starts selected.
            if (jid.equals(buddyJid)) {
                buddy.setSelected(true);
            }
            // A buddy can be both preselected and in the chat; onParticipantsChosen drops such
            // buddies because of the in-chat flag.
            if (inChat != null && inChat.contains(jid)) {
                buddy.setInChat(true);
            }
            buddies.add(buddy);
        }
    }

    /** Hands the chosen contacts on; with none chosen nothing happens. */
    void onParticipantsChosen() {
        ArrayList<String> chosen = new ArrayList<String>();
        // Reads the master list, not the filtered one, so the result does not depend on the
        // current search text.
        for (ParticipantData buddy : buddies) {
            if (buddy.isSelected() && !buddy.isInChat()) {
                chosen.add(buddy.getContactUri());
            }
        }
        // Nothing is sent when no one is chosen. The session id is null for a new chat started
        // from a 1-to-1 chat, which tells the listener which mode applies.
        if (!chosen.isEmpty() && groupChatChooserListener != null) {
            Bundle args = getArguments();
            groupChatChooserListener.onMultipleParticipantsChosen(
                    args == null ? null : args.getString(ARG_SESSION_ID), chosen);
        }
    }

    private class SearchBuddiesTask extends AsyncTask<String, Void, ArrayList<ParticipantData>> {
        @Override
        protected ArrayList<ParticipantData> doInBackground(String... params) {
            if (TextUtils.isEmpty(params[0])) {
                // Returns the master list object itself, so after clearing the search, clicks and
                // the adapter work on buddies again.
                return buddies;
            }
            return ClientCommonApplication.getInstance().getXmppContactManager()
                    .searchParticipants(params[0], Collections.unmodifiableList(buddies));
        }

        @Override
        protected void onPostExecute(ArrayList<ParticipantData> result) {
            filteredBuddies = result;
            // The field text is read again when the result arrives, on the main thread, and passed
            // to the adapter with the new list.
            adapter.update(result, searchField.getText().toString());
        }
    }

    @Override
    public void updateToolbar() {
        // Skipped when the fragment has no activity or is detached, since there is no options menu
        // to invalidate.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }
}
