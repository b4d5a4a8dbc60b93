/*
 * Lets the user filter the chat rooms known to the chat manager and join one by tapping it. On
 * resume, and when the refresh menu item is chosen, it asks the XMPP manager to download the room
 * list, showing a progress row and a spinner in the refresh action. The chat manager calls back
 * through onRoomListRetrieved, which hides the progress and reruns the current search. Each search
 * runs the chat manager's search in an AsyncTask and stores the result in mRooms, which the
 * adapter and the click handler share. The mIsRetrieving flag decides whether an empty result
 * shows progress or the no-match message.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.RoomListAdapter;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.xmpp.XmppManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * @description A fragment allowing user to search and join chat rooms
 */

public class SearchRoomsFragment extends Fragment implements OnRoomListRetrievedListener {

    /**
     * Singleton chat manager; this fragment registers as its room-list listener in onCreateView
     * and unregisters in onDestroy.
     */
    private MockMSRPChatManager mChatManager;
    /**
     * Latest search result, written by SearchRoomsTask on a background thread; list click
     * positions index straight into it.
     */
    private ArrayList<HostedRoom> mRooms;
    /**
     * Created on the first non-empty search result and reused afterwards through updateRooms.
     */
    private RoomListAdapter mRoomsAdapter;
    private XmppManager mXmppManager;

    private EditText mSearchRoomsField;
    private TextView mNoRoomsFoundTextview;
    private ImageButton clearButton;
    private LinearLayout mRetrievingRoomsProgressBar;
    /**
     * True from a download request until onRoomListRetrieved; drives the refresh spinner and
     * whether an empty search shows progress instead of the no-match message.
     */
    private boolean mIsRetrieving;
    /**
     * Captured in onPrepareOptionsMenu so the refresh item can be reached later; null until then,
     * which setRefreshActionButtonState tolerates.
     */
    private Menu optionsMenu;
    private ListView listView;
    private View mView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the menu callbacks that capture the refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_room_search_fragment, container, false);
        mView = view;
        mChatManager = MockMSRPChatManager.getInstance();
        mChatManager.addRoomListRetrievedListener(this);
        mXmppManager = ClientCommonApplication.getInstance().getXmppManager();

        mRetrievingRoomsProgressBar = (LinearLayout) view.findViewById(R.id.rooms_progressbar);
        mRetrievingRoomsProgressBar.setVisibility(View.GONE);
        mNoRoomsFoundTextview = (TextView) view.findViewById(R.id.noMatchesMessage);
        mNoRoomsFoundTextview.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.roomsList);
        listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));

            // The row position is used as an index into mRooms, so the adapter's rows must follow
            // the order of mRooms.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    joinRoom(mRooms.get(position).getJid());
                }
        });

        TextWatcher searchRoomTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Button visibility uses the untrimmed text, but the search uses trimmed text, so a
            // field of only spaces shows the button while the list is cleared.
            @Override
            public void afterTextChanged(Editable editable) {
                if(TextUtils.isEmpty(editable)){
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                searchRoomList(mSearchRoomsField.getText().toString().trim());
            }
        };

        View emptyRoomsList = view.findViewById(R.id.emptyRoomsList);
        // Shown by the ListView whenever the adapter has no rows.
        listView.setEmptyView(emptyRoomsList);

        mSearchRoomsField = (EditText) view.findViewById(R.id.search_chat_rooms_editfield);
        mSearchRoomsField.addTextChangedListener(searchRoomTextWatcher);
        mSearchRoomsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Accepts the search action and an unspecified action: it hides the keyboard and
                // searches at once, and returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    clearButton.setVisibility(View.VISIBLE);
                    ContextUtils.hideSoftInput(getActivity(), mSearchRoomsField);
                    searchRoomList(mSearchRoomsField.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        clearButton = (ImageButton) view.findViewById(R.id.clearbutton);
        // Setting empty text fires afterTextChanged, which hides this button and clears the list.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchRoomsField.setText("");
            }
        });
        // Starts hidden because the search field starts empty.
        clearButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onRoomListRetrieved() {
        mIsRetrieving = false;

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRefreshActionButtonState();
                    mRetrievingRoomsProgressBar.setVisibility(View.GONE);
                    // Reruns the current query against the freshly downloaded rooms; an empty
                    // field just clears the list.
                    searchRoomList(mSearchRoomsField.getText().toString().trim());
                }
            });
        }
    }

    @Override
    public void onOwnRoomIdRetrieved() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced, so a download starts only if the chat manager's shouldDownloadRooms allows
        // it.
        refreshRoomListFromServer(false);
    }

    @Override
    public void onDestroy() {
        mChatManager.removeRoomsListRetrievedListener(this);
        super.onDestroy();
    }

    /**
     * False when the fragment has no activity or the activity is closing; guards every posted UI
     * update.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    private void joinRoom(String jid) {
        ContextUtils.hideSoftInput(getActivity(), mSearchRoomsField);
        mXmppManager.joinGroupChat(jid);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept so the refresh item can be switched between icon and spinner when retrieval starts
        // or ends.
        optionsMenu = menu;

        setRefreshActionButtonState();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Reports handled only for the refresh item.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshRoomListFromServer(true);
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * isForced skips the shouldDownloadRooms check; the flag is set before updating the button so
     * the spinner appears for this request.
     */
    private void refreshRoomListFromServer(boolean isForced) {
        if (isForced || mChatManager.shouldDownloadRooms()) {
            mIsRetrieving = true;
            setRefreshActionButtonState();
            mXmppManager.retrieveRoomsList();
            mRetrievingRoomsProgressBar.setVisibility(View.VISIBLE);
            mNoRoomsFoundTextview.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the refresh icon for an indeterminate progress view while retrieving and restores it
     * otherwise; does nothing before the menu has been prepared.
     */
    public void setRefreshActionButtonState() {
        final MenuItem refreshItem = optionsMenu != null ? optionsMenu.findItem(R.id.refresh) : null;
        if (refreshItem != null) {
            if (mIsRetrieving) {
                MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            } else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }

    /**
     * Each non-empty query may also start a download, yet searches immediately against the rooms
     * already held, relying on onRoomListRetrieved to search again. Example: typing "ab" searches
     * twice, once per character.
     */
    private void searchRoomList(String pattern) {
        if (pattern.length() >= 1) {
            mNoRoomsFoundTextview.setVisibility(View.GONE);
            refreshRoomListFromServer(false);
            new SearchRoomsTask().execute(pattern);
        } else {
            mNoRoomsFoundTextview.setVisibility(View.GONE);
            clearRoomList();
        }
    }

    /**
     * Empties the adapter, not mRooms; before the adapter exists there is nothing shown to clear.
     */
    private void clearRoomList() {
        if (mRoomsAdapter != null && isParentActivityAlive()) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            mRoomsAdapter.updateRooms(new ArrayList<HostedRoom>(), "");
                        }
                    });
        }
    }

    /**
     * Writes the shared mRooms field instead of returning a result, so onPostExecute reads the
     * field.
     */
    private class SearchRoomsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            mRooms = mChatManager.search(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no matches while a download is in flight, the progress row stays since
            // onRoomListRetrieved will search again; otherwise the no-match message shows.
            if (mRooms.isEmpty()) {
                if (mIsRetrieving) {
                    mRetrievingRoomsProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mNoRoomsFoundTextview.setVisibility(View.VISIBLE);
                }
                clearRoomList();
            } else {
                mRetrievingRoomsProgressBar.setVisibility(View.GONE);
                mNoRoomsFoundTextview.setVisibility(View.GONE);
                if (isParentActivityAlive()) {
                    if (mRoomsAdapter == null) {
                        // The adapter is built over mRooms on the first hit; later hits go to
                        // updateRooms with the untrimmed field text.
                        mRoomsAdapter = new RoomListAdapter(getActivity(), mRooms);
                    } else {
                        // onPostExecute already runs on the UI thread, so runOnUiThread executes
                        // the update immediately.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRoomsAdapter.updateRooms(mRooms, mSearchRoomsField.getText().toString());
                            }
                        });
                    }
                    listView.setAdapter(mRoomsAdapter);
                }
            }
        }
    }
}
