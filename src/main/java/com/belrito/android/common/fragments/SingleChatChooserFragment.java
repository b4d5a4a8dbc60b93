/*
 * Builds a list of chat participants from the XMPP contact manager and reports the contact URI of
 * the tapped row to a SingleChatChooserListener. In onViewCreated it finishes the activity with a
 * toast if XMPP is disconnected or no contact qualifies, maps each extended contact to one XMPP
 * contact, and turns the result into ParticipantData entries in mBuddies. Each edit of the search
 * field cancels the previous SearchBuddieTask and starts a new one, whose result becomes
 * mFilteredBuddies and is pushed to the adapter. Row clicks index into mFilteredBuddies, so it
 * must match what the adapter shows.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.listener.SingleChatChooserListener;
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
 * @description A fragment allowing to choose one participant for a 1-to-1 chat
 * 
 */

public class SingleChatChooserFragment extends BaseFragment {

    public static final String SELECTED_BUDDY_EXTRA = "SELECTED_BUDDY_EXTRA";

    private ParticipantAdapter mAdapter;
    /**
     * Full participant list, built once in initBuddieList.
     */
    private ArrayList<ParticipantData> mBuddies;
    /**
     * Starts as the same list object as mBuddies and is replaced by each completed search result.
     */
    private ArrayList<ParticipantData> mFilteredBuddies;
    private Context mContext;
    private EditText mSearchField;
    private SingleChatChooserListener mSingleChatChooserListener;
    private SearchBuddieTask searchBuddieTask;
    private Toolbar toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context, used for toasts shown just before the activity finishes.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_single_chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        boolean xmppConnected = ClientCommonApplication.getInstance().isXmppConnected();

        if (!xmppConnected) {
            Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        List<AbstractContact> onlineContacts = new ArrayList<AbstractContact>();
        if (xmppConnected) {
            // Read-only view of the manager's contacts, so the loop cannot modify them.
            List<AbstractContact> contacts = Collections.unmodifiableList(ClientCommonApplication.getInstance().getXmppContactManager()
                    .getContacts());
            for (AbstractContact contact : contacts) {
                // Only the first JID that yields a contact is used: an existing contact found by
                // URI, else a temporary one built from the extended contact. Example: JIDs [a, b]
                // with a unknown gives a temporary contact and b is never checked. Extended
                // contacts with no JIDs are skipped.
                if (contact instanceof ExtendedContact) {
                    ArrayList<String> extendedList = ((ExtendedContact) contact).getJidList();
                    if (!extendedList.isEmpty()) {
                        for (String jid : extendedList) {
                            AbstractContact jidContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                    .findContactByXmppUri(jid);
                            if (jidContact == null) {
                                jidContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                        .createTempXmppContact((ExtendedContact) contact);
                            }
                            if (jidContact != null) {
                                onlineContacts.add(jidContact);
                                break;
                            }
                        }
                    }
                } else {
                    onlineContacts.add(contact);
                }
            }
        }

        if (onlineContacts.size() == 0) {
            Toast.makeText(mContext, R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // Must run before the watcher and adapter below, which both read mBuddies.
        initBuddieList(onlineContacts);

        TextWatcher searchRoomTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchBuddieTask != null) {
                    // A cancelled AsyncTask does not run onPostExecute, so results of a superseded
                    // query never reach the adapter.
                    searchBuddieTask.cancel(true);
                }
                if (mBuddies != null) {
                    // SEARCH task initialization
                    searchBuddieTask = new SearchBuddieTask(mBuddies);
                    searchBuddieTask.execute(mSearchField.getText().toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mSearchField = (EditText) view.findViewById(R.id.search_buddies);

        if (mSearchField != null) {
            mSearchField.addTextChangedListener(searchRoomTextWatcher);
        }

        // Starts with the full list, matching mFilteredBuddies before any search.
        mAdapter = new ParticipantAdapter(getActivity(), mBuddies, false);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (mSingleChatChooserListener != null) {
                    mSingleChatChooserListener.onParticipantChosen(mFilteredBuddies.get(position).getContactUri());
                }
            }
        });
    }

    private void initToolbar(View view) {

        // The back icon delegates to the activity's back handling.
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        updateToolbar();

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.start_new_chat);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
        // Rebuilds the activity's menu only while attached, then prepares the toolbar's own menu
        // directly.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    /**
     * Every contact is cast to XMPPContact, so the list must hold only that type. The name comes
     * from the first address-book entry for the JID, else from the XMPP contact.
     */
    private void initBuddieList(List<AbstractContact> contacts) {
        mBuddies = new ArrayList<ParticipantData>();
        mFilteredBuddies = mBuddies;

        for (AbstractContact contact : contacts) {
            XMPPContact xmppContact = (XMPPContact) contact;
            int status = ParticipantData.getXMPPStatusResId(xmppContact);
            String jid = xmppContact.getUri();
            String name = "";
            List<ExtendedContact> extendedList = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(xmppContact.getUri());
            if (extendedList != null && !extendedList.isEmpty()) {
                name = extendedList.get(0).getDisplayName();
            } else {
                name = xmppContact.getDisplayName();
            }
            mBuddies.add(new ParticipantData(jid, status, name));
        }
    }

    public void setSingleChatChooserListener(SingleChatChooserListener mSingleChatChooserListener) {
        this.mSingleChatChooserListener = mSingleChatChooserListener;
    }

    private class SearchBuddieTask extends AsyncTask<String, Void, ArrayList<ParticipantData>> {
        /**
         * Shadows the outer mBuddies with the list handed in at creation.
         */
        private ArrayList<ParticipantData> mBuddies;

        public SearchBuddieTask(ArrayList<ParticipantData> mBuddies) {
            this.mBuddies = mBuddies;
        }

        @Override
        protected ArrayList<ParticipantData> doInBackground(String... params) {
            ArrayList<ParticipantData> buddies = null;
            // An empty query returns the full list as is; otherwise the contact manager filters a
            // read-only view of it.
            if (!TextUtils.isEmpty(params[0])) {
                buddies = ClientCommonApplication.getInstance().getXmppContactManager()
                        .searchParticipants(params[0], Collections.unmodifiableList(this.mBuddies));
            } else {
                buddies = this.mBuddies;
            }
            return buddies;
        }

        @Override
        protected void onPostExecute(ArrayList<ParticipantData> buddies) {
            // Runs on the UI thread; the list used for clicks is replaced before the adapter shows
            // the same rows.
            mFilteredBuddies = buddies;
            mAdapter.update(buddies, mSearchField.getText().toString());
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

}
