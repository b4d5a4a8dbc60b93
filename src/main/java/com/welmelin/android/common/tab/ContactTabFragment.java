/*
 * Runs the contacts tab: a filter spinner switches between the chat roster (all or online only,
 * grouped in an expandable list) and flat lists of device address-book and directory contacts,
 * with a search box filtering whichever is shown. A text change is stored in mSearchViewText and
 * then routed by the visible layout. Roster views go through searchBuddies and refreshBuddyList,
 * which read the contact manager under contactMutex and post adapter updates to the UI thread. The
 * address-book and directory views go through search(), which starts a background local lookup and
 * a directory request; both end in showList, which reads directoryData picked by currentFilter.
 * Long presses open a dialog of commands built from contact type and licences, dispatched by
 * command id. On tablets an in-layout search view, a bottom bar and an add-contact overflow
 * fragment replace the action-bar search and add items.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.ContactFilterAdapter;
import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.ContactListExpandableAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.AddContactOverflowFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.belrito.android.common.listener.OnSpinnerEventsListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.ContactFilterHeader;
import com.belrito.android.common.view.ContactFilterItem;
import com.belrito.android.common.view.ContactFilterSpinner;
import com.belrito.android.common.view.listener.FilterItem;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Acts as its own listener for search text, long presses, group expand and collapse requests from
 * the expandable adapter, overflow add commands, language changes and directory search results, so
 * each of those callbacks lands in a method of this class.
 */
public class ContactTabFragment extends ContactTabBase
        implements SearchView.OnQueryTextListener, View.OnCreateContextMenuListener, ContactListExpandableAdapter.GroupEventListener,
        OnAddContactOverflowEventListener, OnLanguageChangedListener, DirectoryContactsSearchListener {

    private static final String TAG = Log.getTagUI(ContactTabFragment.class);

    /**
     * The activity this fragment attaches to must implement this; onAttach enforces it and
     * onStartChat forwards each chat request to it.
     */
    public interface OnStartChatEventListener {

        void onStartChatEvent(AbstractContact contact);
    }

    /**
     * Ids of the spinner's filter rows. They are only compared by equality, in onItemSelected,
     * populateContactFilter and getDefaultFilterId, and are never combined as flags.
     */
    public static final int FILTER_ALL = 1;

    public static final int FILTER_GLOBAL = 2;

    public static final int FILTER_LOCAL = 4;

    public static final int FILTER_ONLINE = 8;

    /**
     * currentState holds one of these two values. STATE_INCALL_CONTACT_CHOOSER hides the add
     * submenu on phones and suppresses the long-press command dialog for roster contacts.
     */
    private static final int STATE_DEFAULT = 1;

    private static final int STATE_INCALL_CONTACT_CHOOSER = 3;

    /**
     * Starts as STATE_DEFAULT; onCreate sets it from MainActivity.isModeChooser and updateState
     * can change it later.
     */
    private int currentState = 1;

    /**
     * Each adapter is created on first data and then updated in place; onClear drops the two
     * roster adapters so the next refresh builds fresh ones.
     */
    private ContactListExpandableAdapter mContactListExpandableAdapter = null;

    private ContactListAdapter mContactListAdapter = null;

    private ContactFilterAdapter mContactFilterAdapter = null;

    /**
     * showList uses this adapter for every filter value other than 2, and localContactsListAdapter
     * only for currentFilter 2.
     */
    private DirectoryListAdapter directoryListAdapter = null;

    private DirectoryListAdapter localContactsListAdapter = null;

    /**
     * Holds the enterprise, local and combined result lists. The enterprise list is written on the
     * UI thread by onSearchCompleted, and the local list on a background thread by
     * LocalSearchTask.
     */
    private ContactsData directoryData = new ContactsData();

    /**
     * Held while the contacts, favorites and groups are read from the contact manager, so one
     * refresh reads them together; the posted UI update itself runs later, outside the lock.
     */
    private Object contactMutex = new Object();

    /**
     * The last string that search() started a full search for; onSearchFailed also reports its
     * empty result under this string.
     */
    private String lastsearchstr = "";

    /**
     * Current filter mode.
     * 0 - no filter applied.
     * 1 - directory list
     * 2 - local list
     */
    int currentFilter = 0;

    /**
     * One-shot request from refreshContactList to expand every group on the next refreshBuddyList,
     * which clears it after use.
     */
    private boolean shouldExpandGroups;

    private LinearLayout focusPool;
    private TextView contactsEmptyText;
    private TextView directoryEmptyText;

    private RelativeLayout buddiesLayout;
    private ExpandableListView contactListExpandableView;
    private ListView contactListView;

    private RelativeLayout directoryContactsLayout;
    private ListView directoryListView;

    private RelativeLayout localContactsLayout;
    private ListView localContactsListView;

    private ContactFilterSpinner mContactFilterSpinner;

    /**
     * True while the Online filter is selected; refreshBuddyList then passes filtered copies of
     * the lists to the adapter.
     */
    private boolean mOnlineContactsFiltered;

    /** a flag indicating the search from the xsi directory service has completed */
    private boolean isDirectorySearchCompleted = false;

    private LinearLayout progressBarWidget;

    private TextView progressMessage;

    private TextView noMatchesMessage;

    private TextView minLettersErrorTextView;

    private ViewContactDetailsListener mContactDetailsListener;

    /**
     * Used from LocalSearchTask on a background thread to read the device address book.
     */
    private LocalContactsManager localContactsManager = LocalContactsManager.getInstance(ClientCommonApplication.getInstance());

    /**
     * Set in onAttach; receives chat requests through onStartChat.
     */
    private OnStartChatEventListener ownerActivity = null;
    //====================================
    // Tablet ActionBar Items
    //====================================
    private RelativeLayout mBottomBarLayout;
    private SearchView mSearchView;
    private ImageButton mSearchButton;
    private RelativeLayout addContactMenuOverflow;
    /**
     * Current query text, kept in the fragment so onResume and onPrepareOptionsMenu can restore
     * the search view. search(), searchBuddies and onSelectContact read it rather than the view.
     */
    private String mSearchViewText = "";
    /**
     * Tag used to find the add-contact overflow fragment in the activity's fragment manager, so
     * repeated presses toggle one instance instead of adding more.
     */
    private String MENU_OVERFLOW_FRAGMENT_CONTACTTAB = "MENU_OVERFLOW_FRAGMENT_CONTACTTAB";


    @Override
    protected int onGetLayoutResId() {
        return R.layout.contactnogroup;
    }

    /**
     * Re-reads every localized text after a locale switch. Each view is null-checked because this
     * can run before onCreateView has assigned them.
     */
    @Override
    public void onLanguageChanged() {

        if (contactsEmptyText != null)
            contactsEmptyText.setText(R.string.no_contacts);

        if (directoryEmptyText != null)
            directoryEmptyText.setText(R.string.begin_search);

        if (noMatchesMessage != null)
            noMatchesMessage.setText(R.string.no_match);

        setMinLettersErrorStringInView();

        // The progress text follows whichever layout is visible: the loading text for the roster,
        // the searching text for the directory. With only the local layout visible it keeps its
        // old text.
        if (progressMessage != null) {
            if (buddiesLayout != null && buddiesLayout.getVisibility() == View.VISIBLE)
                progressMessage.setText(R.string.loadingcontacts);
            else if (directoryContactsLayout != null && directoryContactsLayout.getVisibility() == View.VISIBLE)
                progressMessage.setText(R.string.searchingcontacts);
        }

        if (mContactListExpandableAdapter != null)
            mContactListExpandableAdapter.notifyDataSetChanged();

        if (directoryListAdapter != null)
            directoryListAdapter.notifyDataSetChanged();

        //Recreate the filter adapter so the item texts are reloaded
        if (mContactFilterAdapter != null && mContactFilterSpinner != null && isParentActivityAlive()) {
            mContactFilterAdapter = new ContactFilterAdapter(getActivity(), populateContactFilter());
            mContactFilterSpinner.setAdapter(mContactFilterAdapter);
            mContactFilterSpinner.setSelection(defaultFilterListIndex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to MainActivity, so the fragment only works inside it; its chooser mode
        // decides the starting state.
        MainActivity activity = (MainActivity) getActivity();
        mContactDetailsListener = activity;
        if (activity.isModeChooser()) {
            currentState = STATE_INCALL_CONTACT_CHOOSER;
        } else {
            currentState = STATE_DEFAULT;
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreate. A host that does not implement OnStartChatEventListener fails here
        // with a readable message instead of at the first chat request.
        super.onAttach(activity);
        try {
            ownerActivity = (OnStartChatEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChatEventListener");
        }
    }

    /**
     * Inflates the layout, wires tap and long-press handling for the four lists, builds the filter
     * spinner and assigns the empty views. The directory and local layouts start hidden, so the
     * roster layout is the one shown first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(onGetLayoutResId(), container, false);

        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        progressBarWidget = (LinearLayout) view.findViewById(R.id.progressbarwidget);
        // The progress widget starts visible with the loading text; refreshBuddyList or a finished
        // search hides it.
        progressBarWidget.setVisibility(View.VISIBLE);
        progressMessage = (TextView) view.findViewById(R.id.progressmessage);
        progressMessage.setText(R.string.loadingcontacts);
        progressMessage.setVisibility(View.VISIBLE);
        noMatchesMessage = (TextView) view.findViewById(R.id.noMatchesMessage);
        noMatchesMessage.setVisibility(View.GONE);
        minLettersErrorTextView = (TextView) view.findViewById(R.id.min_letters_error_text_view);
        minLettersErrorTextView.setVisibility(View.GONE);
        // Runs after minLettersErrorTextView is assigned; before that its null check would skip
        // setting the text.
        setMinLettersErrorStringInView();

        buddiesLayout = (RelativeLayout) view.findViewById(R.id.contactsLayout);
        contactListView = (ListView) view.findViewById(R.id.contactListView);
        contactListView.setOnCreateContextMenuListener(this);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // Taps are ignored while hasContextMenu() reports true, so a tap does not open
                // details behind an open command dialog.
                if (!hasContextMenu()) {
                    // Rows that are not AbstractContact instances open nothing.
                    Object object = mContactListAdapter.getItem(position);
                    if (object instanceof AbstractContact) {
                        AbstractContact contact = (AbstractContact) object;
                        if (contact != null)
                            viewContactDetail(contact);
                    }
                }

            }
        });

        contactListExpandableView = (ExpandableListView) view.findViewById(R.id.contactExpandableListView);
        contactListExpandableView.setOnCreateContextMenuListener(this);
        contactListExpandableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                hideKeyboard();
                if (!hasContextMenu()) {
                    // Returns true only when a contact detail was opened, so other child rows keep
                    // the list's default handling.
                    Object object = mContactListExpandableAdapter.getChild(groupPosition, childPosition);
                    if (object instanceof AbstractContact) {
                        AbstractContact contact = (AbstractContact) object;
                        if (contact != null) {
                            viewContactDetail(contact);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // The same adapter instance backs both the spinner and the drop-down list built in
        // onSpinnerOpened.
        mContactFilterAdapter = new ContactFilterAdapter(getActivity(), populateContactFilter());
        mContactFilterSpinner = (ContactFilterSpinner)view.findViewById(R.id.contactFilterSpinner);
        mContactFilterSpinner.setAdapter(mContactFilterAdapter);
        mContactFilterSpinner.setSelection(defaultFilterListIndex);
        mContactFilterSpinner.setSpinnerEventsListener(new OnSpinnerEventsListener() {
            // A new window is built on every open; the row listener dismisses the window that is
            // current when a row is clicked.
            private PopupWindow dropDown;

            @Override
            public void onSpinnerOpened() {
                // The arrow icon is looked up inside the spinner's own view; it is flipped up here
                // and down again in onSpinnerClosed.
                ImageView dropDownIcon = (ImageView)mContactFilterSpinner.findViewById(R.id.dropDownArrow);
                if(dropDownIcon != null) {
                    dropDownIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.online_arrow_up));
                }

                dropDown = new PopupWindow(getActivity());
                ListView filterListView = new ListView(getActivity());
                filterListView.setAdapter(mContactFilterAdapter);
                filterListView.setBackgroundResource(R.color.drawer_background);
                filterListView.setDivider(ContextCompat.getDrawable(getContext(), R.color.drawer_divider));
                filterListView.setDividerHeight(1);
                filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // When the position changes, selecting through the spinner fires its
                        // OnItemSelectedListener, which applies the filter.
                        mContactFilterSpinner.setSelection(position);
                        dropDown.dismiss();
                    }
                });
                dropDown.setFocusable(true);
                // The popup is as wide as the spinner and as tall as its content, and is drawn
                // directly below the spinner.
                dropDown.setWidth(mContactFilterSpinner.getWidth());
                dropDown.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                dropDown.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent)));
                dropDown.setAnimationStyle(R.style.ContactFilterPopupAnimation);
                dropDown.setContentView(filterListView);
                dropDown.showAsDropDown(mContactFilterSpinner, 0, 0);

            }

            @Override
            public void onSpinnerClosed() {
                ImageView dropDownIcon = (ImageView)mContactFilterSpinner.findViewById(R.id.dropDownArrow);
                if(dropDownIcon != null) {
                    dropDownIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.online_arrow_down));
                }
            }
        });
        mContactFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // checkItem marks the row in the adapter before the filter is applied.
                mContactFilterAdapter.checkItem(position);
                Object object = mContactFilterAdapter.getItem(position);
                // Header rows are not ContactFilterItem instances and change nothing.
                if (object instanceof ContactFilterItem) {
                    ContactFilterItem item = (ContactFilterItem)object;
                    switch (item.getItemId()) {
                        // FILTER_ALL and FILTER_ONLINE leave currentFilter unchanged. Only the two
                        // directory filters write it, 1 for the directory and 2 for the local
                        // address book, and showList and showContacts read it.
                        case FILTER_ALL:
                            mOnlineContactsFiltered = false;
                            showBuddies();
                            break;
                        case FILTER_ONLINE:
                            mOnlineContactsFiltered = true;
                            showBuddies();
                            break;
                        case FILTER_GLOBAL:
                            currentFilter = 1;
                            showContacts();
                            break;
                        case FILTER_LOCAL:
                            currentFilter = 2;
                            showContacts();
                            break;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });

        directoryContactsLayout = (RelativeLayout) view.findViewById(R.id.directoryLayout);
        directoryContactsLayout.setVisibility(View.GONE);
        directoryListView = (ListView) view.findViewById(R.id.directoryListView);
        directoryListView.setOnCreateContextMenuListener(this);

        // Shared by the directory and local lists. It reads the row through the clicked
        // AdapterView, so it works with whichever adapter is attached.
        AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                hideKeyboard();
                if (!hasContextMenu()) {
                    Object object = adapter.getItemAtPosition(position);
                    if (object instanceof ContactInfo) {
                        ContactInfo listDataEntry = (ContactInfo) object;
                        if (listDataEntry != null)
                            viewDirectoryContactDetail(listDataEntry);
                    }
                }
            }
        };
        directoryListView.setOnItemClickListener(contactClickListener);

        localContactsLayout = (RelativeLayout) view.findViewById(R.id.localLayout);
        localContactsLayout.setVisibility(View.GONE);
        localContactsListView = (ListView) view.findViewById(R.id.localListView);
        localContactsListView.setOnCreateContextMenuListener(this);
        localContactsListView.setOnItemClickListener(contactClickListener);

        //Local Contacts empty list
        View emptyLocalView = view.findViewById(R.id.emptyLocalContacts);
        localContactsListView.setEmptyView(emptyLocalView);

        //contacts and buddies go to the same place.
        View emptyContactView = view.findViewById(R.id.emptyContacts);
        // The expandable and flat roster lists share one empty view, so whichever of them is shown
        // reports an empty roster through it.
        contactListExpandableView.setEmptyView(emptyContactView);
        contactListView.setEmptyView(emptyContactView);

        //directory Global contacs empty list
        View emptyDirectoryView = view.findViewById(R.id.emptyDirectory);
        directoryListView.setEmptyView(emptyDirectoryView);
        contactsEmptyText = (TextView) view.findViewById(R.id.contactsEmptyText);
        // Starts invisible. refreshBuddyList shows it only while the roster layout is visible and
        // the filtered contact list is empty.
        contactsEmptyText.setVisibility(View.INVISIBLE);
        directoryEmptyText = (TextView) view.findViewById(R.id.directoryEmptyText);

        return view;
    }

    // GroupEventListener implmentation
    @Override
    public void onCollapseGroup(int groupPosition) {
        contactListExpandableView.collapseGroup(groupPosition);
    }

    @Override
    public void onExpandGroup(int groupPosition) {
        contactListExpandableView.expandGroup(groupPosition);
    }
      
    //====================================
    // WIDGET DATA AND INITIALIZATION
    //====================================
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        contactHandler.sendEmptyMessageDelayed(1, 100);

        // Tablets get an in-layout search view and a bottom bar with search and add buttons.
        // Phones hide that bar and use the action-bar search from onCreateOptionsMenu.
        if (isTablet()) {
            mSearchView = (SearchView) view.findViewById(R.id.searchView);
            if (mSearchView != null) {
                mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
                mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                // Closing the search brings back the bottom bar. Returning false lets the
                // SearchView clear and iconify itself as usual.
                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        hideSearchView();
                        showBottomBar();
                        return false;
                    }
                });
            }

            mSearchButton = (ImageButton) view.findViewById(R.id.search_button_bottom_bar);
            if (mSearchButton != null) {
                mSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The search button swaps the bottom bar for the search view.
                        expandSearchView();
                        hideBottomBar();
                    }
                });
            }

            mBottomBarLayout = (RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet);

            addContactMenuOverflow = (RelativeLayout) view.findViewById(R.id.addContactMenuOverflow);
            addContactMenuOverflow.setVisibility(View.GONE);

            // Tapping the overlay behind the overflow removes the overflow fragment.
            addContactMenuOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMenuOverflowFragment();
                }
            });

            ImageButton addContactButton = (ImageButton) view.findViewById(R.id.add_contact_bottom_bar);
            if (addContactButton != null) {
                addContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without XMPP the button opens the device contact editor directly. With
                        // XMPP it toggles the overflow fragment that lists the add choices.
                        if(!ClientCommonApplication.getInstance().isXmppEnabled()) {
                            startActivity(generateAddLocalContactIntent());
                        }  else {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            AddContactOverflowFragment overflowFragment = (AddContactOverflowFragment) fragmentManager.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);

                            // The first press adds the fragment under the tag. Later presses
                            // toggle it between shown and hidden, so one instance is reused.
                            if (overflowFragment == null) {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();

                                overflowFragment = new AddContactOverflowFragment();

                                overflowFragment.setEventListener(ContactTabFragment.this);

                                transaction.add(R.id.addContactMenuOverflowContainer, overflowFragment, MENU_OVERFLOW_FRAGMENT_CONTACTTAB);
                                transaction.commit();
                            } else {
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                if (overflowFragment.isHidden()) {
                                    transaction.show(overflowFragment);
                                } else {
                                    transaction.hide(overflowFragment);
                                }

                                transaction.commit();
                            }
                            // The overlay shown here is hidden again by hideMenuOverflowFragment
                            // or removeMenuOverflowFragment.
                            addContactMenuOverflow.setVisibility(View.VISIBLE);
                        }
                    }
                });

                addContactButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves the long press unconsumed, so the click handler
                        // still runs when the finger lifts.
                        MainActivity.showTabTitleToast(v,
                                ContactTabFragment.this.getString(R.string.add_contact));
                        return false;
                    }
                });
            }
        } else {
            // Phones never show the tablet bar.
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.add_contact_bar_tablet);
            rl.setVisibility(View.GONE);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // The overflow fragment is removed on pause, so it does not reappear when the tab returns.
        removeMenuOverflowFragment();

        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Phones re-sync the action-bar search view with the saved text and rerun search(); for a
        // repeated non-empty string that only redraws the directory or local list.
        if (!isTablet()) {
            if (!StringUtils.isEmpty(mSearchViewText))
                expandSearchView();
            else
                collapseSearchView();
            search();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onRefresh comes from the base class and runs once the activity exists.
        onRefresh();
    }

    private void viewContactDetail(AbstractContact contact) {
        mContactDetailsListener.viewContactDetail(contact);
    }

    private void viewDirectoryContactDetail(ContactInfo listDataEntry) {
        mContactDetailsListener.viewDirectoryContactDetail(listDataEntry);
    }

    /**
     * Works only for an ExtendedContact while XMPP is connected; otherwise it does nothing. Both
     * menu ids 1018 and 1019 reach this method, so the result depends on the contact's current
     * flag, not on which id was chosen.
     */
    private void switchContactFavorite(AbstractContact contact) {

        if (ClientCommonApplication.getInstance().isXmppConnected() &&
                contact instanceof ExtendedContact) {
            ExtendedContact extContact = (ExtendedContact) contact;
            Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
            Group  favorites = addressbook.getFavorites();
            boolean favorite = extContact.isFavorite();
            // The flag is flipped first; the old value then decides whether the contact leaves or
            // joins the favorites group.
            extContact.setFavorite(!favorite);
            if (favorite)
                favorites.removeContact(extContact);
            else
                favorites.addContact(extContact);
            // editGroup receives the group that has already been changed; notifyContactDataChanged
            // then lets the views refresh.
            ClientCommonApplication.getInstance().getXmppManager().editGroup(favorites, addressbook);
            ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
        }
    }

    @Override
    protected void onStartChat(AbstractContact contact) {
        ownerActivity.onStartChatEvent(contact);
    }

    @Override
    protected void onInitControls() {
        Log.started(TAG, "onInitControls()#started");

        Log.finished(TAG, "onInitControls()#finished");
    }

    @Override
    public void onClear() {
        Log.started(TAG, "onClear()#started");

        // After the base clear, both roster adapters are dropped and detached so stale contacts
        // vanish. The next refreshBuddyList or roster search builds new adapters, and a new
        // expandable adapter has every group expanded.
        super.onClear();

        mContactListExpandableAdapter = null;
        contactListExpandableView.setAdapter(mContactListExpandableAdapter);
        mContactListAdapter = null;
        contactListView.setAdapter(mContactListAdapter);

        Log.finished(TAG, "onClear()#finished");
    }

    @Override
    protected void refreshContactList(boolean shouldExpandGroups) {
        // With non-empty search text searchBuddies does not call refreshBuddyList, so the expand
        // request waits for the next refresh that runs with empty text.
        this.shouldExpandGroups = shouldExpandGroups;
        // searchBuddies do the same thing as refreshBuddyList if mSearchViewText
        // is null or empty.
        searchBuddies(mSearchViewText);
    }

    /**
     * Reads the roster on the caller's thread and posts the UI work through
     * runOnUiThreadIfAttached. The group list is copied into a new ArrayList. The contacts and
     * favorites are passed on as the manager returns them, unless the Online filter makes filtered
     * copies.
     */
    private void refreshBuddyList() {
        Log.started(TAG, "refreshBuddyList()#started");

        synchronized (contactMutex) {

            final List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
            final Group favorites =  ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
            final ArrayList<Group> userGroups = new ArrayList<>();
            userGroups.addAll(ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getGroupList());

            runOnUiThreadIfAttached(new Runnable() {

                @Override
                public void run() {
                    List<AbstractContact> filteredContacts = contacts;
                    Group filteredFavorites = favorites;
                    List<Group> filteredGroups = userGroups;

                    if (mOnlineContactsFiltered) {
                        filteredContacts = removeOfflineContacts(contacts);
                        filteredFavorites = removeOfflineContacts(favorites);
                        filteredGroups = removeOfflineContactsGroups(userGroups);
                    }

                    progressBarWidget.setVisibility(View.GONE);
                    progressMessage.setVisibility(View.GONE);

                    // The empty-roster text is only changed while the roster layout is visible, so
                    // a refresh while a directory filter is active does not reveal it.
                    if (buddiesLayout.getVisibility() == View.VISIBLE) {
                        if (filteredContacts.size() == 0) {
                            hideKeyboard();
                            contactsEmptyText.setVisibility(View.VISIBLE);
                        } else
                            contactsEmptyText.setVisibility(View.INVISIBLE);
                        noMatchesMessage.setVisibility(View.GONE);
                    }
                    // A new adapter expands every group once. Later refreshes update the existing
                    // adapter only while XMPP is enabled; otherwise its data stays as it was.
                    if (mContactListExpandableAdapter == null) {

                        mContactListExpandableAdapter = new ContactListExpandableAdapter(getActivity(),
                                filteredContacts, filteredFavorites, filteredGroups, ContactTabFragment.this);

                        contactListExpandableView.setAdapter(mContactListExpandableAdapter);

                        for (int i = 0; i < mContactListExpandableAdapter.getGroupCount(); i++) {
                            contactListExpandableView.expandGroup(i);
                        }

                    } else if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                        mContactListExpandableAdapter.updateContacts(filteredContacts, filteredFavorites, filteredGroups);
                    }

                    // The one-shot expand request from refreshContactList is consumed here, after
                    // the adapter is sure to exist.
                    if (shouldExpandGroups) {
                        shouldExpandGroups = false;
                        for (int i = 0; i < mContactListExpandableAdapter.getGroupCount(); i++) {
                            contactListExpandableView.expandGroup(i);
                        }
                    }
                }
            });
        }

        Log.finished(TAG, "refreshBuddyList()#finished");
    }

    /**
     * Changes the state only once onCreateView has set focusPool; before that, the check in
     * onCreate decides. The new state applies to the next long press and the next options-menu
     * build.
     */
    public void updateState(boolean isModeChooser) {
        if (focusPool != null) {
            if (isModeChooser)
                currentState = STATE_INCALL_CONTACT_CHOOSER;
            else
                currentState = STATE_DEFAULT;
        }
    }

    //====================================
    // CONTEXT MENUS
    //====================================
    /**
     * onCreateContextMenu is triggered only once, by a long-click or similar action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {

        Log.started(TAG, "onCreateContextMenu()#started");

        // Only child rows of the expandable roster get a menu; long presses on group headers
        // return early.
        if (view == contactListExpandableView
                && menuInfoIn instanceof ExpandableListView.ExpandableListContextMenuInfo
                && mContactListExpandableAdapter != null) {

            ExpandableListView.ExpandableListContextMenuInfo adapterMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfoIn;
            long packedPosition = adapterMenuInfo.packedPosition;
            if(ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) { return; }
            Object contact = mContactListExpandableAdapter.getChild(
                    ExpandableListView.getPackedPositionGroup(packedPosition),
                    ExpandableListView.getPackedPositionChild(packedPosition));

            // Child rows that are not AbstractContact instances get no menu.
            if (!(contact instanceof AbstractContact)) { return; }

            Log.v(TAG, "onCreateContextMenu contact=" + ((AbstractContact) contact).getSipUri());

            if(contact != null)
                onCreateContactContextMenu((AbstractContact)contact);
        } else if (view == directoryListView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {

            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
            ContactInfo entry = (ContactInfo)directoryListView.getItemAtPosition(adapterMenuInfo.position);
            Log.v(TAG, "onCreateContextMenu directoryListView");
            if(entry != null)
                onCreateSearchContextMenu(entry);
        }

        Log.finished(TAG, "onCreateContextMenu()#finished");
    }

    /**
     * Builds the command dialog for one roster contact unless the fragment is in chooser state.
     * Entries depend on the contact type and on the video and chat licences, and Remove is always
     * the last entry. Each row carries the command id that is passed to onSelectContactMenuItem.
     */
    private void onCreateContactContextMenu(final AbstractContact contact) {
        Log.started(TAG, "onCreateContactContextMenu()#started   contact=" + contact);
        if (currentState != STATE_INCALL_CONTACT_CHOOSER) {

            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

            if (contact instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact) contact;
                // An ExtendedContact can be called when it has a priority number. Other contacts
                // need a SIP URI that is still non-empty after stripSipUri.
                String number = extContact.getPriorityNumber();
                boolean canCallContact = !TextUtils.isEmpty(number);

                if (canCallContact) {
                    items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
                    if (LicenseManager.getInstance().isVideoLicensed()) {
                        items.add(new DialogListItem(getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
                    }
                }
            } else {
                String number = contact.getSipUri();
                boolean canCallContact =  !TextUtils.isEmpty(number) && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(number));

                if (canCallContact) {
                    items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
                    if (LicenseManager.getInstance().isVideoLicensed()) {
                        items.add(new DialogListItem(getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL, canCallContact));
                    }
                }
            }

            if (LicenseManager.getInstance().isChatLicensed()) {
                if (contact instanceof XMPPContact) {
                    // XMPP contact
                    items.add(new DialogListItem(getString(R.string.contextmenu_chat), CONTACT_COMMAND_CHAT));
                    XMPPContact xmppContact = (XMPPContact) contact;
                    if (!TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                        items.add(new DialogListItem(getString(R.string.join_room), CONTACT_COMMAND_JOIN_ROOM));
                    }
                    items.add(new DialogListItem(getString(R.string.view_profile), 1013));
                    if (xmppContact.canSubscribe()) {
                        items.add(new DialogListItem(getString(R.string.contextmenu_subscribe), CONTACT_COMMAND_SUBSCRIBE));
                    } else {
                        items.add(new DialogListItem(getString(R.string.contextmenu_unsubscribe), CONTACT_COMMAND_UNSUBSCRIBE));
                    }
                } else if (contact instanceof ExtendedContact) {

                    // Extended contact
                    ExtendedContact extContact = (ExtendedContact) contact;
                    // Chat, and the subscription entry, are offered only when the contact has at
                    // least one JID; the first JID is used to look up the matching XMPP contact.
                    List<String> jids = extContact.getJidList();
                    XMPPContact xmppContact = null;
                    if(jids.size() > 0) {
                        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
                        items.add(new DialogListItem(getString(R.string.contextmenu_chat), CONTACT_COMMAND_CHAT));
                    }
                    if (xmppContact != null && !TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                        items.add(new DialogListItem(getString(R.string.join_room), CONTACT_COMMAND_JOIN_ROOM));
                    }
                    items.add(new DialogListItem(getString(R.string.view_profile), 1013));

                    if (extContact.isFavorite()) {
                        items.add(new DialogListItem(getString(R.string.remove_from_favorites), 1019));
                    } else {
                        items.add(new DialogListItem(getString(R.string.add_to_favorites), 1018));
                    }

                    // Unsubscribe is offered only when a matching XMPP contact exists and cannot
                    // subscribe. With a JID but no matching contact, Subscribe is offered.
                    if (jids.size() > 0) {
                        if (xmppContact != null && !xmppContact.canSubscribe()) {
                            items.add(new DialogListItem(getString(R.string.contextmenu_unsubscribe), CONTACT_COMMAND_UNSUBSCRIBE));
                        } else {
                            items.add(new DialogListItem(getString(R.string.contextmenu_subscribe), CONTACT_COMMAND_SUBSCRIBE));
                        }
                    }
                }
            }

            items.add(new DialogListItem(getString(R.string.remove), CONTACT_COMMAND_REMOVE));

            // The dialog is a themed alert holding a plain ListView; it is stored in the inherited
            // contextMenu field.
            final DialogListAdapter adapter = new DialogListAdapter(getActivity(),  items);
            ListView list = new ListView(getActivity());
            list.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.listview_background));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
            menuBuilder.setTitle(contact.getDisplayName())
                    .setContentView(list)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            contextMenu = menuBuilder.build();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The command is read from the clicked row, and the dialog is dismissed before
                    // the command is dispatched.
                    int action = adapter.getItem(position).getCommand();
                    dismissContextMenu();
                    onSelectContactMenuItem(action, contact);
                }
            });
            contextMenu.show();
            Log.finished(TAG, "onCreateContactContextMenu()#finished");
        }
    }

    /**
     * Routes a command id from the contact dialog. Call, video, chat and remove go to
     * onContactCommand with the contact as it is, while the subscription and room commands need an
     * XMPP contact.
     */
    private void onSelectContactMenuItem(int item, AbstractContact contact) {

        Log.started(TAG, "onSelectContactMenuItem()#started   contact=" + contact);

        switch (item) {
            case CONTACT_COMMAND_CALL:
            case CONTACT_COMMAND_VIDEO_CALL:
            case CONTACT_COMMAND_CHAT:
            case CONTACT_COMMAND_REMOVE:
                onContactCommand(contact, item);
                break;
            case 1013:
                viewContactDetail(contact);
                break;

            case 1018:
            case 1019:
                switchContactFavorite(contact);
                break;

            case CONTACT_COMMAND_SUBSCRIBE:
            case CONTACT_COMMAND_UNSUBSCRIBE:
            case CONTACT_COMMAND_JOIN_ROOM:
            case 1022:
            case 1023:
                // An ExtendedContact is swapped for the XMPP contact of its first JID, or for a
                // temporary one built from it when none exists. With no JIDs the command is
                // dropped.
                if (contact instanceof ExtendedContact) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    XMPPContact xmppContact = null;
                    List<String> jids = extContact.getJidList();
                    if (jids.size() > 0) {
                        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
                        if (xmppContact == null) {
                            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(extContact);
                        }
                    }
                    if (xmppContact != null) {
                        onContactCommand(xmppContact, item);
                    }
                } else {
                    onContactCommand(contact, item);
                }
                break;
        }

        Log.finished(TAG, "onSelectContactMenuItem()#finished   contact=" + contact);
    }

    /**
     * Builds the dialog for a directory row: voice call, video call when licensed, and view
     * profile. items feeds the adapter, and itemIds holds the id passed on for the same position,
     * so both lists must always be appended together.
     */
    private void onCreateSearchContextMenu(final ContactInfo entry)
    {
        Log.started(TAG, "onCreateSearchContextMenu()#started");

        getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        final ArrayList<Integer> itemIds = new ArrayList<Integer>();

        items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
        itemIds.add(1000);
        if (LicenseManager.getInstance().isVideoLicensed()) {
            items.add(new DialogListItem(getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
            itemIds.add(1012);
        }
        items.add(new DialogListItem(getString(R.string.view_profile), 1013));
        itemIds.add(1013);

        DialogListAdapter adapter = new DialogListAdapter(getActivity(),  items);
        ListView list = new ListView(getActivity());
        list.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.listview_background));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
        menuBuilder.setTitle(entry.getDisplayName())
                .setContentView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        contextMenu = menuBuilder.build();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int item = itemIds.get(position);
                dismissContextMenu();
                onSelectSearchResultMenuItem(item, entry);
            }
        });

        contextMenu.show();

        Log.finished(TAG, "onCreateSearchContextMenu()#finished");
    }

    /**
     * Runs the chosen action for a directory entry using its default number; voice calls take the
     * outgoing call option from CallSettings. Ids without a case do nothing, and the result is
     * always true.
     */
    public boolean onSelectSearchResultMenuItem(int item, ContactInfo entry) {

        Log.started(TAG, "onSelectSearchResultMenuItem()#started");

        final CallHelper helper = new CallHelper(getActivity());

        switch (item) {
            case CONTACT_COMMAND_CALL:
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                helper.makeVoiceCall(entry.getDefaultNumber(), callOption);
                break;
            case CONTACT_COMMAND_VIDEO_CALL:
                helper.makeVideoCall(entry.getDefaultNumber());
                break;
            case 1013:
                viewDirectoryContactDetail(entry);
                break;
        }

        return true;
    }

    /**
     * Switches to the roster layout only when it is not already visible, hiding the local and
     * directory layouts. It then always reruns the roster search with the current text, so an All
     * or Online choice takes effect.
     */
    public void showBuddies() {
        if(buddiesLayout.getVisibility() != View.VISIBLE)
        {
            noMatchesMessage.setVisibility(View.GONE);
            buddiesLayout.setVisibility(View.VISIBLE);
            localContactsLayout.setVisibility(View.GONE);
            directoryContactsLayout.setVisibility(View.GONE);
        }
        searchBuddies(mSearchViewText);
    }

    /**
     * Hides the roster and shows the layout for currentFilter, 1 for the directory and 2 for the
     * local list; any other value leaves both hidden. It then sets the searching text and runs
     * search().
     */
    public void showContacts() {
        buddiesLayout.setVisibility(View.GONE);
        if(currentFilter == 1) {
            if(directoryContactsLayout.getVisibility() != View.VISIBLE) {
                localContactsLayout.setVisibility(View.GONE);
                directoryContactsLayout.setVisibility(View.VISIBLE);
            }
        } else if (currentFilter == 2) {
            if(localContactsLayout.getVisibility() != View.VISIBLE) {
                directoryContactsLayout.setVisibility(View.GONE);
                localContactsLayout.setVisibility(View.VISIBLE);
            }
        }
        progressMessage.setText(R.string.searchingcontacts);
        noMatchesMessage.setVisibility(View.GONE);
        if (directoryData == null)
            directoryData = new ContactsData();
        search();
    }

    /**
     * Clears and iconifies the search view and hides the keyboard; on tablets it also swaps the
     * search view back for the bottom bar. If the text was not already empty, setting an empty
     * query reaches onQueryTextChange, which empties mSearchViewText.
     */
    private void collapseSearchView() {
        if (isTablet()) {
            hideSearchView();
            showBottomBar();
        }

        if (mSearchView != null) {
            mSearchView.setQuery("", true);
            mSearchView.setIconified(true);
            mSearchView.clearFocus();
        }

        hideKeyboard();
    }

    /**
     * Puts the saved mSearchViewText back into the search view and opens it. Tablets then focus it
     * and show the soft keyboard; phones hide the keyboard, so the restored query shows without
     * starting input.
     */
    private void expandSearchView() {
        if (isTablet()) {
            showSearchView();
            hideBottomBar();
        }

        if (mSearchView != null) {
            mSearchView.setQuery(mSearchViewText, true);
            mSearchView.setIconified(false);
            mSearchView.clearFocus();
        }

        if (isTablet()) {
            mSearchView.requestFocus();
            ContextUtils.showSoftInput(getActivity(), mSearchView);
        } else
            hideKeyboard();
    }

    /**
     * False when there is no activity or the activity is finishing; it guards menu,
     * fragment-manager and adapter work.
     */
    private boolean isParentActivityAlive(){
        boolean isAlive = true;

        if (getActivity() == null || getActivity().isFinishing())
            isAlive = false;

        return isAlive;
    }

    /**
     * Tablets drop the action-bar search and add items because the bottom bar provides them.
     * Phones take the action-bar SearchView and hide the add submenu in chooser state. Without
     * XMPP all four sub-entries are removed, and with XMPP only add group is removed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);

        if(isParentActivityAlive()) {
            MenuItem search = menu.findItem(R.id.action_search);

            if (isTablet()) {
                if (search != null)
                    menu.removeItem(search.getItemId());

                MenuItem addContact = menu.findItem(R.id.addcontact);
                if (addContact != null)
                    menu.removeItem(addContact.getItemId());
            } else {
                if (search != null) {
                    // mSearchView is replaced on each menu build, so expand and collapse always
                    // act on the current action view.
                    mSearchView = (SearchView)MenuItemCompat.getActionView(search);
                    if (mSearchView != null) {
                        mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
                        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        mSearchView.setOnQueryTextListener(this);
                        mSearchView.setFocusable(true);
                        mSearchView.setFocusableInTouchMode(true);
                    }
                }
                MenuItem submenu = menu.findItem(R.id.addcontact);
                if (currentState == STATE_INCALL_CONTACT_CHOOSER)
                    submenu.setVisible(false);
                else
                    submenu.setVisible(true);

                if (!ClientCommonApplication.getInstance().isXmppEnabled()) {
                    submenu.getSubMenu().removeItem(R.id.addimcontact);
                    submenu.getSubMenu().removeItem(R.id.addconferencecontact);
                    submenu.getSubMenu().removeItem(R.id.addlocalcontact);
                    submenu.getSubMenu().removeItem(R.id.addgroup);
                } else {
                    submenu.getSubMenu().removeItem(R.id.addgroup);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Any open overflow is removed whenever the menu is prepared.
        removeMenuOverflowFragment();
        if (!isTablet()) {
            // Brings the phone's action-bar search view in line with mSearchViewText each time the
            // menu is prepared.
            if (!TextUtils.isEmpty(mSearchViewText))
                expandSearchView();
            else
                collapseSearchView();
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With XMPP enabled the add item falls through to super so its submenu can open. Without
        // XMPP the submenu has no entries left, so the device contact editor opens instead.
        if (item.getItemId() == R.id.addcontact) {
            if(!ClientCommonApplication.getInstance().isXmppEnabled()) {
                startActivity(generateAddLocalContactIntent());
                return true;
            }
            //do nothing here
        } else if (item.getItemId() == R.id.addimcontact) {
            addImContact();
            return true;
        } else if (item.getItemId() == R.id.addconferencecontact) {
            addConferenceContact();
            return true;
        } else if (item.getItemId() == R.id.addlocalcontact) {
            addLocalContact();
            return true;
        } else if (item.getItemId() == R.id.addgroup) {
            // Add group does not return true here and also reaches super.
            addGroup();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system screen for adding a new contact or picking one to edit, with an empty phone
     * field preset to the mobile type.
     */
    public Intent generateAddLocalContactIntent() {
        Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,"");
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

        return contactIntent;
    }

    private void addGroup() {
        // group management support
        Activity parentActivity = getActivity();
        if (parentActivity instanceof GroupManagementListener) {
            ((GroupManagementListener) parentActivity).onCreateNewGroup();
        }
    }
    private void addLocalContact() {
        getActivity().startActivity(generateAddLocalContactIntent());
    }

    private void addConferenceContact() {
        Activity parentActivity = getActivity();
        if (parentActivity instanceof AddNewContactListener) {
            ((AddNewContactListener) parentActivity).onAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
        }
    }

    private void addImContact() {
        Activity parentActivity = getActivity();
        if (parentActivity instanceof AddNewContactListener) {
            ((AddNewContactListener)parentActivity).onAddContact(ContactAddFragment.ACTION_ADD_IM);
        }
    }
    /**
     * Shows the saved contacts of the current filter,
     * highlighting matches of searchStr.
     * @param searchStr the current search string; an empty one
     *                  shows no "no matches" message.
     */
    private void showList(String searchStr) {
        // currentFilter 0, or any value other than 1 or 2, shows the combined list. A null list
        // becomes an empty one, so the adapters always receive a list.
        ArrayList<ContactInfo> listToShow = null;
        if(directoryData != null) {
            if(currentFilter == 1)
                listToShow = directoryData.getEnterpriseContacts();
            else if(currentFilter == 2)
                listToShow = directoryData.getLocalContacts();
            else
                listToShow = directoryData.getAllContacts();
        }
        if(listToShow == null)
            listToShow = new ArrayList<>();

        Activity activity = getActivity();
        // Returns after the list is chosen but before any view is touched, because LocalSearchTask
        // and the search callbacks can finish after the fragment is gone.
        if(isDetached() || activity == null) {
            return;
        }

        // Local results have their own adapter, and every other filter shares
        // directoryListAdapter. Each is made on first use and then updated in place.
        if (currentFilter == 2) {
            if (localContactsListAdapter == null) {
                localContactsListAdapter = new DirectoryListAdapter(activity, listToShow, searchStr);
                localContactsListView.setAdapter(localContactsListAdapter);
            } else {
                localContactsListAdapter.updateDirectoryList(listToShow, searchStr);
                localContactsListAdapter.notifyDataSetChanged();
            }
        } else {
            if (directoryListAdapter == null) {
                directoryListAdapter = new DirectoryListAdapter(activity, listToShow, searchStr);
                directoryListView.setAdapter(directoryListAdapter);
            } else {
                directoryListAdapter.updateDirectoryList(listToShow, searchStr);
                directoryListAdapter.notifyDataSetChanged();
            }
        }

        boolean isListEmpty = (listToShow == null || listToShow.isEmpty());
        boolean hasSearchString = !TextUtils.isEmpty(searchStr);
        // Example: with filter 1 and text "ab" and the directory request still pending,
        // isDirectorySearchCompleted is false, so the no-match message waits for
        // onSearchCompleted. With filter 2 an empty result shows it at once.
        if (isListEmpty && hasSearchString && (currentFilter == 2 || isDirectorySearchCompleted)) {
            noMatchesMessage.setVisibility(View.VISIBLE);
        } else {
            noMatchesMessage.setVisibility(View.GONE);
        }

        showMinLettersErrorIfNeeded(searchStr);
    }

    /**
     * Directory results are applied on the UI thread. The completed flag is set and the progress
     * hidden for every reply, but results are stored only when their string still equals the query
     * text, ignoring case, so a late reply for an older string is dropped. A null result leaves
     * the enterprise list unchanged and shows a failure toast.
     */
    @Override
    public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, final String searchString) {
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                isDirectorySearchCompleted = true;
                progressBarWidget.setVisibility(View.GONE);
                if (searchString.equalsIgnoreCase(mSearchViewText)) {
                    if(searchResult != null){
                        directoryData.setEnterpriseContacts(searchResult);
                        directoryData.sortEntContacts();
                    }
                    else {
                        Toast.makeText(ClientCommonApplication.getInstance(), R.string.search_failed, Toast.LENGTH_SHORT).show();
                    }
                    showList(searchString);//search key word
                }
            }
        });
    }

    /**
     * Shows the error toast, then completes the search with an empty result under lastsearchstr.
     * That list is not null, so no second toast appears, and the enterprise list is emptied if the
     * string is still the query.
     */
    @Override
    public void onSearchFailed(XsiException exp) {
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            XsiErrorToastUtil.showToast(activity, exp);
            onSearchCompleted(new ArrayList<ContactInfo>(), lastsearchstr);
        }
    }

    /**
     * Reads the device address book off the UI thread and then redraws. Without contacts
     * permission the local list keeps its previous contents, and the list is still redrawn.
     */
    private class LocalSearchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "LocalSearchTask::doInBackground");
            String searchString = params[0];
            if(ClientCommonApplication.getInstance().getPermissionManager().hasContactsPermissions())
                directoryData.setLocalContacts(localContactsManager.populateLocalContacts(searchString));
            return searchString;
        }

        @Override
        protected void onPostExecute(String searchString) {
            Log.d(TAG, "LocalSearchTask::onPostExecute");
            // onPostExecute runs on the UI thread, where showList can touch views.
            showList(searchString);
        }
    }

    /**
     * Method which starts local and xsi search if possible.
     * A repeated non-empty search string only refreshes the shown list.
     */
    private void search() {

        String searchString = mSearchViewText;
        // An empty string never counts as a repeat, so clearing the text always starts a new local
        // lookup and resets the directory state.
        if (lastsearchstr.equals(searchString) && !TextUtils.isEmpty(searchString)) {
            showList(searchString);
        } else {
            lastsearchstr = searchString;
            // Old enterprise results are cleared and the flag reset before any request starts, so
            // showList neither shows nor judges stale directory data.
            directoryData.clearEnterpriseContacts();
            isDirectorySearchCompleted = false;

            // The local lookup starts before the configuration check, so it runs even if the
            // activity is then finished.
            new LocalSearchTask().execute(searchString);

            ClientCommonApplication instance = ClientCommonApplication.getInstance();

            UCConfiguration ucConfiguration = instance.getUCConfiguration();
            // Without a configuration nothing more is searched, and the host activity is finished
            // if it is still alive.
            if (ucConfiguration == null) {
                if (isParentActivityAlive()) {
                    getActivity().finish();
                }
                return;
            }

            boolean isDirectorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();
            boolean isXsiCacheEnabled = ucConfiguration.isXsiCacheEnabled();
            int minSearchStringLength = ucConfiguration.getXsiMininalSearchStringLength();
            int searchDelay = ucConfiguration.getXsiSearchDelay();
            List<SubDirectoryTypes> dirTypes = ucConfiguration.getXsiDirectorySources();

            // With the cache enabled every string is searched, whatever its length. The remote
            // directory is queried only for "*" or at least minSearchStringLength characters.
            // Example with a minimum of 3: "ab" skips the directory, hides the progress and
            // redraws the current list at once.
            if (isDirectorySearchEnabled && isXsiCacheEnabled) {
                instance.getXsiRequestManager().searchCachedDirectory(searchString, this, dirTypes);
                progressBarWidget.setVisibility(View.VISIBLE);
                progressMessage.setVisibility(View.VISIBLE);
                noMatchesMessage.setVisibility(View.GONE);
            } else if (isDirectorySearchEnabled && ("*".equals(searchString) || searchString.length() >= minSearchStringLength)) {
                instance.getXsiRequestManager().searchDirectory(searchString, this, searchDelay, dirTypes);
                progressBarWidget.setVisibility(View.VISIBLE);
                progressMessage.setVisibility(View.VISIBLE);
                noMatchesMessage.setVisibility(View.GONE);
            } else {
                progressBarWidget.setVisibility(View.GONE);
                progressMessage.setVisibility(View.GONE);
                showList(searchString);
            }
        }
    }

    /**
     * Empty text shows the grouped roster through refreshBuddyList. Otherwise the flat list shows
     * the contact manager's search results for the text. The Online filter is not applied to these
     * search results.
     */
    private void searchBuddies(final String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            hideContactsListView();
            showContactExpandableListView();
            refreshBuddyList();
        } else {
            hideContactExpandableListView();
            showContactListView();

            synchronized (contactMutex)
            {
                final List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().search(searchString);

                runOnUiThreadIfAttached(new Runnable() {

                    @Override
                    public void run() {

                        // The no-match message is set only while the roster layout is visible. The
                        // empty-roster text is always hidden during a search, so the two messages
                        // never show together.
                        if (buddiesLayout.getVisibility() == View.VISIBLE) {
                            if (contacts.size() == 0)
                                noMatchesMessage.setVisibility(View.VISIBLE);
                            else
                                noMatchesMessage.setVisibility(View.GONE);

                        }
                        contactsEmptyText.setVisibility(View.INVISIBLE);

                        if (mContactListAdapter == null) {
                            mContactListAdapter = new ContactListAdapter(getActivity(), contacts, searchString);
                            contactListView.setAdapter(mContactListAdapter);
                        } else {
                            mContactListAdapter.updateContacts(contacts, searchString);
                        }

                    }
                });
            }
        }
    }

    /**
     * Works on a copy, so the list passed in stays intact. ExtendedContacts that are not active
     * and XMPPContacts that are offline are dropped; contacts of any other type are kept.
     */
    private List<AbstractContact> removeOfflineContacts(List<AbstractContact> contacts) {

        List<AbstractContact> filteredContacts = new ArrayList<AbstractContact>();
        filteredContacts.addAll(contacts);

        Iterator<AbstractContact> list = filteredContacts.iterator();
        while (list.hasNext()) {
            AbstractContact abstractContact = list.next();
            if (abstractContact instanceof ExtendedContact) {
                ExtendedContact contact = (ExtendedContact) abstractContact;
                if (!contact.isActive()) {
                    list.remove();
                }
            } else if (abstractContact instanceof XMPPContact) {
                XMPPContact contact = (XMPPContact) abstractContact;
                if (contact.isOffline()) {
                    list.remove();
                }
            }
        }
        return filteredContacts;
    }

    /**
     * Builds a new Group with the same name, id and order holding only the online contacts. The
     * group passed in, such as the shared favorites, is left untouched.
     */
    private Group removeOfflineContacts(Group group) {

        List<AbstractContact> contacts = new ArrayList<AbstractContact>();
        contacts.addAll(group.getContacts());

        Group newGroup = new Group();
        newGroup.setName(group.getName());
        newGroup.setId(group.getId());
        newGroup.setOrder(group.getOrder());
        newGroup.setContacts(removeOfflineContacts(contacts));

        return newGroup;
    }

    private List<Group> removeOfflineContactsGroups(List<Group> groups) {

        List<Group> newGroups = new ArrayList<Group>();
        for (Group group : groups) {
            newGroups.add(removeOfflineContacts(group));
        }
        return newGroups;
    }

    /**
     * Method for SearchView.OnQueryTextListener
     * @return always false
     */
    @Override
    public boolean onQueryTextChange(String text) {
        // The text is stored first because search() reads mSearchViewText, not the argument. Which
        // search runs follows the visible layout, not currentFilter.
        mSearchViewText = text;
        if(buddiesLayout.getVisibility() == View.VISIBLE) {
            searchBuddies(text);
        } else {
            search();
        }
        showMinLettersErrorIfNeeded(text);
        return false;
    }

    /**
     * Example with a minimum of 3 under the directory filter: "ab" shows the hint, while "", "*"
     * and "abc" hide it. Other filters, or a disabled directory search, always hide it.
     */
    private void showMinLettersErrorIfNeeded(String text) {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        boolean isDirectorySearchEnabled = ucConfiguration.isDirectorySearchEnabled();
        int minSearchStringLength = ucConfiguration.getXsiMininalSearchStringLength();
        if (isDirectorySearchEnabled && currentFilter == 1 && !TextUtils.isEmpty(text) && !"*".equals(text) && text.length() < minSearchStringLength) {
            minLettersErrorTextView.setVisibility(View.VISIBLE);
        } else {
            minLettersErrorTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped while detached. If formatting the string with the minimum length throws, the
     * unformatted resource is used instead.
     */
    private void setMinLettersErrorStringInView() {
        if(isDetached() || getActivity() == null)
            return;
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
        int minSearchStringLength = ucConfiguration.getXsiMininalSearchStringLength();
        String minLettersErrorString;
        try {
            minLettersErrorString = getString(R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search, minSearchStringLength);
        } catch (Exception e) {
            minLettersErrorString = getString(R.string.please_input_at_least_x_letters_in_order_to_perform_a_directory_search);
        }
        if(minLettersErrorTextView != null)
            minLettersErrorTextView.setText(minLettersErrorString);
    }

    /**
     * Submitting adds nothing, because results already follow each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Collapses an open, non-iconified search view and returns false in that case. Returns true
     * when no search view exists yet or it is already iconified.
     */
    public boolean canGoBackground() {
        boolean result = true/* true = can, false = can not */;
        if (mSearchView != null) {
            if (!mSearchView.isIconified()) {
                collapseSearchView();
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onTabUnselected() {
        hideKeyboard();

        super.onTabUnselected();
    }

    /**
     * Hides rather than removes the fragment, so the add button can show the same instance again.
     * Uses addContactMenuOverflow, which only the tablet branch of onViewCreated assigns.
     */
    public void hideMenuOverflowFragment(){
        if(isParentActivityAlive()){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment overflowFragment = fragmentManager.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);

            if(overflowFragment != null){
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if(!overflowFragment.isHidden()){
                    transaction.hide(overflowFragment).commit();
                }
            }
            addContactMenuOverflow.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the fragment, so the next add press creates a new one. The overlay is null-checked
     * because phones never assign it.
     */
    public void removeMenuOverflowFragment(){
        if(isParentActivityAlive()){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment overflowFragment = fragmentManager.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_CONTACTTAB);

            if(overflowFragment != null){
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(overflowFragment).commit();
            }

            if(addContactMenuOverflow != null){
                addContactMenuOverflow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAddContactOverflowEvent(int command) {

        // Commands 0 to 3 map to IM contact, conference contact, local contact and group; any
        // other value only closes the overflow.
        switch (command) {
            case 0:
                addImContact();
                break;
            case 1:
                addConferenceContact();
                break;
            case 2:
                addLocalContact();
                break;
            case 3:
                addGroup();
                break;
        }
        hideMenuOverflowFragment();
    }

    /**
     * Index into the spinner's row list, not a filter id; populateContactFilter rewrites it each
     * time it builds the list.
     */
    private int defaultFilterListIndex = 1;

    /**
     * Builds the spinner rows: a roster header with All and Online only when XMPP is enabled and
     * the fragment is attached, then a directories header and Local, then Directory only when
     * directory search is enabled. It then finds the row whose id equals getDefaultFilterId.
     */
    private List<FilterItem> populateContactFilter() {

        List<FilterItem> filterItems = new ArrayList<>();

        // Uc-one contact and sub contact list

        if (ClientCommonApplication.getInstance().isXmppEnabled() &&
                !isDetached() && getActivity() != null) {
            filterItems.add(new ContactFilterHeader(getString(R.string.uc_one_contacts)));

            filterItems.add(new ContactFilterItem(getString(R.string.all), R.drawable.contacts_filter_all, FILTER_ALL));

            filterItems.add(new ContactFilterItem(getString(R.string.online), R.drawable.contacts_filter_online, FILTER_ONLINE));
        }

        filterItems.add(new ContactFilterHeader(getString(R.string.contact_directories)));

        // Directory contact lists

        filterItems.add(new ContactFilterItem(getString(R.string.local_address_book),
                getString(R.string.local),
                R.drawable.contacts_filter_local,
                FILTER_LOCAL));

        if (ClientCommonApplication.getInstance().getUCConfiguration().isDirectorySearchEnabled()) {
            filterItems.add(new ContactFilterItem(getString(R.string.directory),
                    R.drawable.contacts_filter_directory,
                    FILTER_GLOBAL));
        }

        // Example: with XMPP on and default "Online", the rows are header, All, Online, header,
        // Local, Directory, so the index becomes 2. With XMPP off, "All" maps to FILTER_GLOBAL; if
        // directory search is disabled no row matches and the index stays 1, the Local row.
        defaultFilterListIndex = 1;
        int filterId = getDefaultFilterId();

        for (FilterItem filterItem : filterItems) {
            if ((filterItem instanceof ContactFilterItem)) {
                if (((ContactFilterItem) filterItem).getItemId() == filterId) {
                    defaultFilterListIndex = filterItems.indexOf(filterItem);
                    break;
                }
            }
        }

        return filterItems;
    }

    /**
     * Maps the configured default sub-tab name, ignoring case, to a filter id. With XMPP, an
     * unknown name falls back to All. Without XMPP, All, Online or an unknown name become
     * Directory, because the roster rows are not built then. Local and Directory pass through
     * either way.
     */
    private int getDefaultFilterId() {

        String defaultSubTab;
        int filter = -1;

        defaultSubTab = ClientCommonApplication.getInstance().getUCConfiguration().getDefaultContactsSubTab();
        if("All".equalsIgnoreCase(defaultSubTab)) {
            filter = FILTER_ALL;
        } else if ("Online".equalsIgnoreCase(defaultSubTab)) {
            filter = FILTER_ONLINE;
        } else if ("Local".equalsIgnoreCase(defaultSubTab)) {
            filter = FILTER_LOCAL;
        } else if ("Directory".equalsIgnoreCase(defaultSubTab)) {
            filter = FILTER_GLOBAL;
        }

        if(ClientCommonApplication.getInstance().isXmppEnabled()) {
            if(filter == -1) {
                filter = FILTER_ALL;
            }
        } else {
            if(filter == -1 || filter == FILTER_ALL || filter == FILTER_ONLINE) {
                filter = FILTER_GLOBAL;
            }
        }

        return filter;
    }

    public void onSelectContact(ContactInfo contactInfo) {

        // Marks the entry in the directory adapter, if one exists.
        if (directoryListAdapter != null) {
            directoryListAdapter.setSelectedContact(contactInfo);
        }
    }

    public void onSelectContact(AbstractContact contact) {
        // Picks the adapter the same way searchBuddies picks the list: the expandable one for
        // empty text, the flat one while searching.
        if (TextUtils.isEmpty(mSearchViewText)) { //Extended list
            if (mContactListExpandableAdapter != null) {
                mContactListExpandableAdapter.setSelectedContact(contact);
            }
        } else { //Filtered adapter
            if (mContactListAdapter != null) {
                mContactListAdapter.setSelectedContact(contact);
            }
        }
    }

    public void onRemoveSelection() {

        // Clears the selection in each list that is currently visible and has an adapter.
        if (contactListExpandableView != null &&
                    contactListExpandableView.getVisibility() == View.VISIBLE &&
                    mContactListExpandableAdapter != null) {
            mContactListExpandableAdapter.removeSelection();
        }

        if (directoryListView != null &&
                    directoryListView.getVisibility() == View.VISIBLE &&
                    directoryListAdapter != null) {
            directoryListAdapter.removeSelection();
        }

        if (contactListView != null &&
                    contactListView.getVisibility() == View.VISIBLE &&
                    mContactListAdapter != null) {
            mContactListAdapter.removeSelection();
        }
    }

    private void showContactExpandableListView() {
        // These helpers switch only between VISIBLE and GONE, so a view left INVISIBLE is changed
        // by neither the show nor the hide helper.
        if (contactListExpandableView != null &&
                    contactListExpandableView.getVisibility() == View.GONE) {
            contactListExpandableView.setVisibility(View.VISIBLE);

        }
    }

    private void hideContactExpandableListView() {

        if (contactListExpandableView != null &&
                    contactListExpandableView.getVisibility() == View.VISIBLE) {
            contactListExpandableView.setVisibility(View.GONE);
        }
    }

    private void showContactListView() {
        if (contactListView != null &&
                    contactListView.getVisibility() == View.GONE) {
            contactListView.setVisibility(View.VISIBLE);
        }
    }

    private void hideContactsListView() {
        if (contactListView != null &&
                    contactListView.getVisibility() == View.VISIBLE) {
            contactListView.setVisibility(View.GONE);
        }
    }

    private void hideSearchView() {
        // The search-view and bottom-bar helpers are called only on tablets, where onViewCreated
        // has looked up both views.
        if (mSearchView.getVisibility() == View.VISIBLE) {
            mSearchView.setVisibility(View.GONE);
        }
    }

    private void showSearchView() {
        if(mSearchView.getVisibility() == View.GONE) {
            mSearchView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomBar() {

        if (mBottomBarLayout.getVisibility() == View.VISIBLE) {
            mBottomBarLayout.setVisibility(View.GONE);
        }
    }

    private void showBottomBar() {

        if (mBottomBarLayout.getVisibility() == View.GONE) {
            mBottomBarLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean isTablet() {
        return ClientCommonApplication.getInstance().isTablet();
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    /**
     * Refresh method in Actionbar items
     */
    @Override
    public void updateToolbar() {
        // Asks the activity to rebuild the options menu, which runs onCreateOptionsMenu and
        // onPrepareOptionsMenu again and so re-syncs the search view.
        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
    }
}
