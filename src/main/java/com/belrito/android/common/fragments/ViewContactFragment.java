/*
 * Shows one contact's card and lets the user act on it: call, chat, join a room, send SMS, edit a
 * few fields, toggle favorite, subscribe, add to the IM roster or remove the contact. A contact
 * arrives through newInstance or updateContact. updateContactViews swaps an XMPPContact for its
 * address-book entry, updateLayoutsVisibility decides which rows and buttons show from the contact
 * type, editMode and licenses, and populateContactDetailViews fills the texts. Saving and
 * directory sync both build a fresh ExtendedContact copy and upload it through ContactTask, while
 * removal runs in ContactManageTask. The fields contact and editMode are shared by nearly every
 * method, and contact-manager notifications refresh the card through onContactDataChanged.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.EditFailedException;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Besides being a fragment, it is the click listener for the chat, room, SMS, add-to-buddies, OK,
 * cancel and free-text views. It receives email clicks from the directory info layout and gets
 * address book change notifications from the contact manager while registered between onCreateView
 * and onDestroy.
 */
public class ViewContactFragment extends SelectableFragment implements
        View.OnClickListener, DirectoryInfoEventListener,
        OnContactDataChangedEventListener {

    /**
     * Command codes used as the type of ContactManageTask; doInBackground acts only on
     * CONTACT_COMMAND_REMOVE, and onPostExecute reports results for REMOVE and EDIT.
     */
    public static final int CONTACT_COMMAND_CHAT = 1002;
    public static final int CONTACT_COMMAND_REMOVE = 1005;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;
    public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;
    public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;
    public static final int CONTACT_COMMAND_EDIT = 1016;
    public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;
    public static final int CONTACT_COMMAND_ADD_FAVORITE = 1018;
    public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;

    private static final String TAG = Log.getTagUI(ViewContactFragment.class);

    /**
     * Public key under which a contact id can be passed as an Intent extra.
     */
    public static final String EXTRA_CONTACT_ID = "com.belrito.android.common.activity.EXTRA_CONTACT_ID";

    /**
     * Whole rows per number type; the layout methods show or hide a row as a unit, while the
     * *_buttons containers below toggle only the action buttons inside a row.
     */
    private RelativeLayout conf_layout;
    private RelativeLayout home_layout;
    private RelativeLayout work_layout;
    private RelativeLayout mobile_layout;
    private RelativeLayout room_layout;
    private RelativeLayout extension_layout;
    private RelativeLayout weburl_layout;
    private RelativeLayout chat_layout;
    private LinearLayout edit_buttons;
    private LinearLayout home_buttons;
    private LinearLayout work_buttons;
    private LinearLayout mobile_buttons;
    private LinearLayout ext_buttons;
    private LinearLayout conf_buttons;
    private LinearLayout chat_buttons;
    private LinearLayout sms_layout;
    private LinearLayout add_to_im_buddies_layout;
    private ImageButton chat_room;
    private TextView mobile_phone;
    private TextView ext_phone;
    private TextView chat_link;

    /**
     * Display texts for conference and home data; on entering edit mode their current text is
     * copied into the matching EditText fields, so they must already hold the contact's values.
     */
    private TextView conf_phone;
    private TextView conf_pin1;
    private TextView conf_pin2;
    private TextView home_phone;
    private TextView work_phone;
    private ImageButton btnsms;
    private ImageButton btnchat;
    private ImageView avatar;
    private ImageView imgstatus; // presence drawable ImageView
    private TextView nametxt;
    private TextView location_text;
    private TextView freetxt;
    private TextView weburl;
    private TextView textstatus; // status text
    private TextView chat_id;

    /**
     * Application-wide avatar loader, used when the contact has a custom avatar with a URI.
     */
    private XmppAvatarManager xmppAvatarManager;

    /**
     * True while the card shows edit fields instead of display fields. It is written by
     * setEditMode and by ContactManageTask after a removal, and read by both layout methods, the
     * options menu and the add-to-buddies checks, so it must be set before any layout pass.
     */
    private boolean editMode = false;
    /**
     * Edit-mode fields. In edit mode they are seeded from the display views; in display mode they
     * are hidden and emptied. The OK handler reads all of them, including the web URL field, which
     * is filled even though its row stays hidden.
     */
    private EditText displayname_edit;
    private EditText conf_phone_edit;
    private EditText conf_pin1_edit;
    private EditText conf_pin2_edit;
    private EditText home_phone_edit;
    private EditText weburl_edit;
    private Button ok_button;
    private Button cancel_button;
    private ImageButton addToImBuddiesButton;

    private UserDirectoryInfo userDirectoryInfoLayout;
    /**
     * The contact on screen: an ExtendedContact from the address book, an XMPPContact, or another
     * AbstractContact. It is replaced by updateContact, by updateContactViews (XMPPContact to
     * address-book entry) and by onContactDataChanged, and is read by syncDirectoryData from a
     * background thread.
     */
    private AbstractContact contact;

    private Context mContext;
    /**
     * Last ContactTask started from the add-to-buddies click or from directory sync, kept so
     * onDestroy can dismiss its dialog.
     */
    private ContactTask contactTask;
    /**
     * Shown by ContactManageTask.onPreExecute and closed in onPostExecute or onDestroy through
     * dismissProgressDialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Bound to the looper of the thread that constructs the fragment; onContactDataChanged posts
     * its view refresh here so the views are touched on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Five voice and five video buttons, one per number row; all share callButtonClickListener,
     * which tells them apart by object identity.
     */
    private ImageButton voice_call_conf, voice_call_home, voice_call_work,
            voice_call_mobile, voice_call_ext;
    private ImageButton video_call_conf, video_call_home, video_call_work,
            video_call_mobile, video_call_ext;

    protected ListView contactListView;

    private Toolbar toolbar;

    /**
     * Layout returned by getFocusPool for SelectableFragment's focus handling.
     */
    private LinearLayout focusPool;

    /**
     * Callback for the voice and video button clicks
     */
    private View.OnClickListener callButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Chooses the number from the pressed button: any video button sets isVideoCall, and
            // the button's row picks which ExtendedContact list to read. The first entry's
            // getNumberToBeDialed value is dialed; when that list is null or empty, or the contact
            // is not an ExtendedContact, the SIP URI is dialed instead. Example: pressing
            // video_call_mobile for a contact with an empty mobile list starts a video call to
            // contact.getSipUri().
            CallHelper callHelper = new CallHelper(getActivity());
            List<Communication> numbersList = null;
            String number;
            boolean isVideoCall = false;

            if (view == video_call_conf || view == video_call_ext
                    || view == video_call_home || view == video_call_mobile
                    || view == video_call_work) {
                isVideoCall = true;
            }

            if (contact instanceof ExtendedContact) {
                if (view == voice_call_conf || view == video_call_conf) {
                    numbersList = ((ExtendedContact) contact)
                            .getConfNumberList();
                } else if (view == voice_call_ext || view == video_call_ext) {
                    numbersList = ((ExtendedContact) contact).getExtNumberList();
                } else if (view == voice_call_home || view == video_call_home) {
                    numbersList = ((ExtendedContact) contact).getHomePhoneList();
                } else if (view == voice_call_mobile
                        || view == video_call_mobile) {
                    numbersList = ((ExtendedContact) contact)
                            .getMobilePhoneList();
                } else if (view == voice_call_work || view == video_call_work) {
                    numbersList = ((ExtendedContact) contact).getWorkPhoneList();
                }

                if (numbersList == null || numbersList.isEmpty()) {
                    number = contact.getSipUri();
                } else {
                    // Only the first entry counts even when the list holds several numbers.
                    number = ((Communication) numbersList.get(0))
                            .getNumberToBeDialed();
                }
            } else {
                number = contact.getSipUri();
            }

            // Video calls take only the number, while voice calls also pass the user's outgoing
            // call option from CallSettings.
            if (isVideoCall) {
                callHelper.makeVideoCall(number);
            } else {
                int callOption = CallSettings.getInstance()
                        .getOutgoingCallOption();
                callHelper.makeVoiceCall(number, callOption);
            }
        }
    };

    /**
     * The contact is kept in a field rather than in an arguments Bundle, and the selection
     * listener is attached only when non-null.
     */
    public static ViewContactFragment newInstance(AbstractContact contact,
            SelectionListener listener) {
        ViewContactFragment fragment = new ViewContactFragment();
        if (listener != null) {
            fragment.setSelectionListener(listener);
        }

        fragment.setContact(contact);

        return fragment;
    }

    /**
     * set loaded contact
     *
     * @param contact
     */
    private void setContact(AbstractContact contact) {
        this.contact = contact;
    }

    /**
     * The identity check skips the refresh only when the very same object is passed again; an
     * equal but different object still rebuilds the whole card. The condition below tests the
     * parameter, and for an ExtendedContact with directory integration and automatic sync enabled,
     * syncDirectoryData runs on a new thread because it makes directory requests and may start an
     * upload.
     */
    public void updateContact(AbstractContact contact) {
        if (this.contact == contact) {
            return;
        }
        this.contact = contact;
        updateContactViews();

        if (contact instanceof ExtendedContact
                && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isDirectoryIntegrationEnabled()
                && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isAutomaticSyncEnabled()) {
            new Thread() {
                public void run() {
                    syncDirectoryData();
                };
            }.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept so Toasts and dimension conversion do not depend on the
        // activity instance.
        mContext = getActivity().getApplicationContext();
        xmppAvatarManager = ClientCommonApplication.getInstance()
                .getXmppAvatarManager();

        // A logged-out user finishes the host activity and skips the rest of setup; onResume
        // repeats the same check.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
            return;
        }

        // Only tablets use the activity's options menu; phones get the fragment's own toolbar in
        // initToolbar.
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.xmppbuddy_contact_fragment,
                container, false);
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        // The toolbar must exist before updateContactViews runs, because updateToolbar prepares
        // its menu.
        initToolbar(view);

        Log.started(TAG, "onInitControls()#started");
        conf_layout = (RelativeLayout) view.findViewById(R.id.conf_layout);
        home_layout = (RelativeLayout) view.findViewById(R.id.home_layout);
        work_layout = (RelativeLayout) view.findViewById(R.id.work_layout);
        mobile_layout = (RelativeLayout) view.findViewById(R.id.mobile_layout);
        room_layout = (RelativeLayout) view.findViewById(R.id.room_layout);
        extension_layout = (RelativeLayout) view
                .findViewById(R.id.extension_layout);
        weburl_layout = (RelativeLayout) view.findViewById(R.id.weburl_layout);
        chat_layout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        sms_layout = (LinearLayout) view
                .findViewById(R.id.send_sms_mms_layout);
        userDirectoryInfoLayout = (UserDirectoryInfo) view
                .findViewById(R.id.user_directory_info_layout);
        // The directory info layout reports email clicks back through onEmailButtonClicked.
        userDirectoryInfoLayout.setEventListener(this);

        // LinearLayout buttons
        conf_buttons = (LinearLayout) view.findViewById(R.id.conf_buttons);
        home_buttons = (LinearLayout) view.findViewById(R.id.home_buttons);
        work_buttons = (LinearLayout) view.findViewById(R.id.work_buttons);
        mobile_buttons = (LinearLayout) view.findViewById(R.id.mobile_buttons);
        ext_buttons = (LinearLayout) view.findViewById(R.id.extension_buttons);
        chat_buttons = (LinearLayout) view.findViewById(R.id.chat_button);
        edit_buttons = (LinearLayout) view.findViewById(R.id.edit_buttons);
        add_to_im_buddies_layout = (LinearLayout) view
                .findViewById(R.id.add_to_im_buddies_layout);

        // Others
        avatar = (ImageView) view.findViewById(R.id.avatar);
        imgstatus = (ImageView) view.findViewById(R.id.pre_icon);
        textstatus = (TextView) view.findViewById(R.id.pre_status);
        chat_id = (TextView) view.findViewById(R.id.chat_id);
        chat_link = (TextView) view.findViewById(R.id.chat_link);
        nametxt = (TextView) view.findViewById(R.id.name_view);
        location_text = (TextView) view.findViewById(R.id.location_text);
        freetxt = (TextView) view.findViewById(R.id.free_text);
        // freetxt is clickable, but onClick opens the expanded status only when it holds text.
        freetxt.setOnClickListener(this);
        conf_phone = (TextView) view.findViewById(R.id.conf_phone);
        conf_pin1 = (TextView) view.findViewById(R.id.conf_pin1);
        conf_pin2 = (TextView) view.findViewById(R.id.conf_pin2);
        home_phone = (TextView) view.findViewById(R.id.home_phone);
        work_phone = (TextView) view.findViewById(R.id.work_phone);
        mobile_phone = (TextView) view.findViewById(R.id.mobile_phone);
        ext_phone = (TextView) view.findViewById(R.id.extension_phone);
        weburl = (TextView) view.findViewById(R.id.weburl);

        // Edit mode
        displayname_edit = (EditText) view.findViewById(R.id.displayname_edit);
        conf_phone_edit = (EditText) view.findViewById(R.id.conf_phone_edit);
        conf_pin1_edit = (EditText) view.findViewById(R.id.conf_pin1_edit);
        conf_pin2_edit = (EditText) view.findViewById(R.id.conf_pin2_edit);
        home_phone_edit = (EditText) view.findViewById(R.id.home_phone_edit);
        weburl_edit = (EditText) view.findViewById(R.id.weburl_edit);

        // Buttons
        voice_call_conf = (ImageButton) view
                .findViewById(R.id.voice_call_conf);
        voice_call_conf.setOnClickListener(callButtonClickListener);
        video_call_conf = (ImageButton) view
                .findViewById(R.id.video_call_conf);
        video_call_conf.setOnClickListener(callButtonClickListener);
        voice_call_home = (ImageButton) view
                .findViewById(R.id.voice_call_home);
        voice_call_home.setOnClickListener(callButtonClickListener);
        video_call_home = (ImageButton) view
                .findViewById(R.id.video_call_home);
        video_call_home.setOnClickListener(callButtonClickListener);
        voice_call_work = (ImageButton) view
                .findViewById(R.id.voice_call_work);
        voice_call_work.setOnClickListener(callButtonClickListener);
        video_call_work = (ImageButton) view
                .findViewById(R.id.video_call_work);
        video_call_work.setOnClickListener(callButtonClickListener);
        voice_call_mobile = (ImageButton) view
                .findViewById(R.id.voice_call_mobile);
        voice_call_mobile.setOnClickListener(callButtonClickListener);
        video_call_mobile = (ImageButton) view
                .findViewById(R.id.video_call_mobile);
        video_call_mobile.setOnClickListener(callButtonClickListener);
        voice_call_ext = (ImageButton) view
                .findViewById(R.id.voice_call_extension);
        voice_call_ext.setOnClickListener(callButtonClickListener);
        video_call_ext = (ImageButton) view
                .findViewById(R.id.video_call_extension);
        video_call_ext.setOnClickListener(callButtonClickListener);

        chat_room = (ImageButton) view.findViewById(R.id.chat_room);
        chat_room.setOnClickListener(this);
        btnchat = (ImageButton) view.findViewById(R.id.chat);
        btnchat.setOnClickListener(this);
        btnsms = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
        btnsms.setOnClickListener(this);
        addToImBuddiesButton = (ImageButton) view
                .findViewById(R.id.addtoimbuddies);
        addToImBuddiesButton.setOnClickListener(this);
        ok_button = (Button) view.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        cancel_button = (Button) view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);

        // From here on the contact manager calls onContactDataChanged and onAddressBookLoaded;
        // onDestroy removes the listener again.
        ClientCommonApplication
                .getInstance()
                .getXmppContactManager()
                .addContactModificationListener(this);
        Log.finished(TAG, "onInitControls()#finished");

        Log.started(TAG, "onInitData()#started");
        // Must follow every findViewById above, since the layout and fill methods touch all these
        // views; the contact is then reported to the inherited onSelectContact.
        updateContactViews();
        onSelectContact(contact);
        // Same sync condition as in updateContact; when it holds, directory data is fetched on a
        // background thread each time the view is created.
        if (contact instanceof ExtendedContact
                && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isDirectoryIntegrationEnabled()
                && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isAutomaticSyncEnabled()) {
            new Thread() {
                public void run() {
                    syncDirectoryData();
                };
            }.start();
        }
        Log.finished(TAG, "onInitData()#finished");

        return view;
    }

    /**
     * Rebuilds visibility of every row and button from the contact type, editMode and licenses. It
     * first refreshes the menu through updateToolbar so favorite and edit items follow editMode;
     * ExtendedContact rules live in updateExtendedContactLayout and all other contacts take the
     * branch below.
     */
    private void updateLayoutsVisibility() {
        updateToolbar();

        // Without a call license voice buttons become INVISIBLE, keeping their space, and video
        // buttons GONE; video shows only when calling is allowed and video is licensed as well.
        if (LicenseManager.getInstance().canCall()) {
            showVoiceButtons();
            if (LicenseManager.getInstance().isVideoLicensed()) {
                showVideoButtons();
            } else {
                hideVideoButtons();
            }
        } else {
            hideVoiceButtons();
            hideVideoButtons();
        }

        // Reset on every pass; the later checks turn it back on only in display mode and only when
        // the roster has no entry for the contact.
        add_to_im_buddies_layout.setVisibility(View.GONE);

        if (contact instanceof ExtendedContact) {
            updateExtendedContactLayout((ExtendedContact) contact);
        } else {
            userDirectoryInfoLayout.setVisibility(View.GONE);
            conf_layout.setVisibility(View.GONE);
            home_layout.setVisibility(View.GONE);
            extension_layout.setVisibility(View.GONE);
            mobile_layout.setVisibility(View.GONE);
            weburl_layout.setVisibility(View.GONE);

            // All other cases, e.g. temp.contact, bwhost contact, local contact
            imgstatus.setVisibility(View.VISIBLE);
            textstatus.setVisibility(View.VISIBLE);

            // A SIP URI counts only when it is non-empty both as given and after stripSipUri; a
            // URI that strips to an empty string hides the work row here and the SMS row in
            // display mode.
            if (!TextUtils.isEmpty(contact.getSipUri())
                    && !TextUtils.isEmpty(SipSimpleUtils
                            .stripSipUri(contact.getSipUri()))) {
                work_layout.setVisibility(View.VISIBLE);
                work_buttons.setVisibility(View.VISIBLE);
            } else {
                work_layout.setVisibility(View.GONE);
            }

            // For an XMPPContact the chat row and address always show, and the room row only when
            // the contact has a room id.
            if (contact instanceof XMPPContact) {
                XMPPContact xmppContact = (XMPPContact) contact;
                // show IM buttons
                chat_layout.setVisibility(View.VISIBLE);
                chat_id.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                    room_layout.setVisibility(View.VISIBLE);
                } else {
                    room_layout.setVisibility(View.GONE);
                }

                // show add to IM buddies button
                if (!editMode
                        && ClientCommonApplication.getInstance()
                                .getXmppContactManager()
                                .findContactByXmppUri(xmppContact.getUri()) == null) {
                    add_to_im_buddies_layout.setVisibility(View.VISIBLE);
                }
            }

            // The name field is filled and focused only when not yet visible, so a repeated layout
            // pass while editing keeps what the user typed. nametxt becomes INVISIBLE rather than
            // GONE, so it keeps its place in the layout.
            if (editMode) { // Edit mode
                nametxt.setVisibility(View.INVISIBLE);

                String text = contact.getName();
                if (displayname_edit.getVisibility() != View.VISIBLE) {
                    displayname_edit.setVisibility(View.VISIBLE);
                    displayname_edit.setText(text);
                    displayname_edit.requestFocus();
                    InputMethodManager inputMgr = (InputMethodManager) displayname_edit
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMgr.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // getName may return null, in which case the cursor is left where setText put
                    // it.
                    if (text != null) {
                        displayname_edit.setSelection(text.length());
                    }
                }
                chat_buttons.setVisibility(View.GONE);
                sms_layout.setVisibility(View.GONE);
                work_buttons.setVisibility(View.GONE);
                room_layout.setVisibility(View.GONE);
                edit_buttons.setVisibility(View.VISIBLE);
            } else { // Display mode
                edit_buttons.setVisibility(View.GONE);
                chat_buttons.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(contact.getSipUri())
                        && !TextUtils.isEmpty(SipSimpleUtils
                                .stripSipUri(contact.getSipUri()))) {
                    sms_layout.setVisibility(View.VISIBLE);
                } else {
                    sms_layout.setVisibility(View.GONE);
                }
                nametxt.setVisibility(View.VISIBLE);
                displayname_edit.setVisibility(View.INVISIBLE);
                displayname_edit.setText("");
            }
        }
    }

    /**
     * Visibility rules for address-book contacts. Only the first JID is used: if the roster has no
     * contact for it, one from createTempXmppContact stands in so presence and chat can still be
     * decided. With an empty JID list xmppContact stays null and all presence, chat and room views
     * are hidden.
     */
    private void updateExtendedContactLayout(ExtendedContact extContact) {
        XMPPContact xmppContact = null;
        // get XMPP contact, if any.
        if (!extContact.getJidList().isEmpty()) {
            String xmppUri = extContact.getJidList().get(0);
            xmppContact = ClientCommonApplication.getInstance()
                    .getXmppContactManager().findContactByXmppUri(xmppUri);
            // If we can't find the XMPP contact, create dummy one.
            if (xmppContact == null) {
                xmppContact = ClientCommonApplication.getInstance()
                        .getXmppContactManager()
                        .createTempXmppContact(extContact);
            }
        }
        // If no XMPP involved, disable IM buttons
        if (xmppContact == null) {
            imgstatus.setVisibility(View.GONE);
            textstatus.setVisibility(View.GONE);
            chat_layout.setVisibility(View.GONE);
            chat_id.setVisibility(View.GONE);
            room_layout.setVisibility(View.GONE);
        } else {
            // show/hide presence status
            if (xmppContact.isSubscribed()
                    || xmppContact.isSubscribeRequested()) {
                imgstatus.setVisibility(View.VISIBLE);
            } else {
                imgstatus.setVisibility(View.GONE);
            }

            if (xmppContact.isSubscribed()) {
                textstatus.setVisibility(View.VISIBLE);
            } else {
                textstatus.setVisibility(View.GONE);
            }

            chat_layout.setVisibility(View.VISIBLE);
            chat_id.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(xmppContact.getMyRoomId())) {
                room_layout.setVisibility(View.VISIBLE);
            } else {
                room_layout.setVisibility(View.GONE);
            }

            // show add to IM buddies button
            if (!editMode
                    && ClientCommonApplication.getInstance().isXmppEnabled()
                    && ClientCommonApplication.getInstance()
                            .getXmppContactManager()
                            .findContactByXmppUri(xmppContact.getUri()) == null) {
                add_to_im_buddies_layout.setVisibility(View.VISIBLE);
            }
        }

        // A contact whose type is "conference" hides work, extension and mobile rows, the home row
        // in edit mode and the SMS row; its conference row is still governed by the checks below.
        boolean isGoup = "conference".equals(extContact.getType());

        // Buttons
        if (!isGoup && !extContact.getWorkPhoneList().isEmpty()) {
            work_layout.setVisibility(View.VISIBLE);
        } else {
            work_layout.setVisibility(View.GONE);
        }

        if (!isGoup && !extContact.getExtNumberList().isEmpty()) {
            extension_layout.setVisibility(View.VISIBLE);
        } else {
            extension_layout.setVisibility(View.GONE);
        }

        if (!isGoup && !extContact.getMobilePhoneList().isEmpty()) {
            mobile_layout.setVisibility(View.VISIBLE);
        } else {
            mobile_layout.setVisibility(View.GONE);
        }

        // Only name, conference number with two PINs, home phone and web URL get edit fields, each
        // seeded from its display TextView. The name is seeded once per edit session, but the
        // other fields are refilled on every pass, so a refresh while editing, such as one from
        // onContactDataChanged, replaces what was typed in them. All action buttons are hidden
        // while editing.
        if (editMode) { // Edit mode
            nametxt.setVisibility(View.INVISIBLE);
            userDirectoryInfoLayout.setVisibility(View.GONE);

            String text = extContact.getName();
            if (displayname_edit.getVisibility() != View.VISIBLE) {
                displayname_edit.setVisibility(View.VISIBLE);
                displayname_edit.setText(text);
            }
            conf_layout.setVisibility(View.VISIBLE);
            if (!isGoup) {
                home_layout.setVisibility(View.VISIBLE);
            }
            // The web row stays hidden, yet weburl_edit is still filled below, so the OK handler
            // saves the current URL unchanged.
            weburl_layout.setVisibility(View.GONE); // Disable possibility to
                                                    // edit
                                                    // web_url
            conf_buttons.setVisibility(View.GONE);
            home_buttons.setVisibility(View.GONE);
            work_buttons.setVisibility(View.GONE);
            mobile_buttons.setVisibility(View.GONE);
            ext_buttons.setVisibility(View.GONE);
            room_layout.setVisibility(View.GONE);
            chat_buttons.setVisibility(View.GONE);
            sms_layout.setVisibility(View.GONE);
            edit_buttons.setVisibility(View.VISIBLE);

            conf_phone.setVisibility(View.GONE);
            conf_phone_edit.setVisibility(View.VISIBLE);
            conf_phone_edit.setText(conf_phone.getText());
            conf_pin1.setVisibility(View.GONE);
            conf_pin1_edit.setVisibility(View.VISIBLE);
            conf_pin1_edit.setText(conf_pin1.getText());
            conf_pin2.setVisibility(View.GONE);
            conf_pin2_edit.setVisibility(View.VISIBLE);
            conf_pin2_edit.setText(conf_pin2.getText());
            home_phone.setVisibility(View.GONE);
            home_phone_edit.setVisibility(View.VISIBLE);
            home_phone_edit.setText(home_phone.getText());
            weburl.setVisibility(View.GONE);
            weburl_edit.setVisibility(View.VISIBLE);
            weburl_edit.setText(weburl.getText());
        } else { // Display mode
            // In display mode each row shows only when its list is non-empty. The work, mobile and
            // extension buttons are only switched on here; when their list is empty the row above
            // is already GONE, so their leftover state is not seen.
            if (!extContact.getConfNumberList().isEmpty()) {
                conf_layout.setVisibility(View.VISIBLE);
                conf_buttons.setVisibility(View.VISIBLE);
            } else {
                conf_layout.setVisibility(View.GONE);
            }

            if (!extContact.getHomePhoneList().isEmpty()) {
                home_layout.setVisibility(View.VISIBLE);
                home_buttons.setVisibility(View.VISIBLE);
            } else {
                home_layout.setVisibility(View.GONE);
            }

            if (!extContact.getWorkPhoneList().isEmpty()) {
                work_buttons.setVisibility(View.VISIBLE);
            }
            if (!extContact.getMobilePhoneList().isEmpty()) {
                mobile_buttons.setVisibility(View.VISIBLE);
            }
            if (!extContact.getExtNumberList().isEmpty()) {
                ext_buttons.setVisibility(View.VISIBLE);
            }

            if (xmppContact != null
                    && ClientCommonApplication.getInstance().isXmppEnabled()) {
                chat_buttons.setVisibility(View.VISIBLE);
            } else {
                chat_buttons.setVisibility(View.GONE);
            }

            // SMS needs a non-empty priority number and a non-conference contact.
            if (!isGoup && !TextUtils.isEmpty(extContact.getPriorityNumber())) {
                sms_layout.setVisibility(View.VISIBLE);
            } else {
                sms_layout.setVisibility(View.GONE);
            }
            // For address-book contacts the web row is GONE in both modes.
            weburl_layout.setVisibility(View.GONE);
            edit_buttons.setVisibility(View.GONE);
            nametxt.setVisibility(View.VISIBLE);
            displayname_edit.setVisibility(View.INVISIBLE);
            displayname_edit.setText("");
            conf_phone.setVisibility(View.VISIBLE);
            conf_phone_edit.setVisibility(View.GONE);
            conf_phone_edit.setText("");
            conf_pin1.setVisibility(View.VISIBLE);
            conf_pin1_edit.setVisibility(View.GONE);
            conf_pin1_edit.setText("");
            conf_pin2.setVisibility(View.VISIBLE);
            conf_pin2_edit.setVisibility(View.GONE);
            conf_pin2_edit.setText("");
            home_phone.setVisibility(View.VISIBLE);
            home_phone_edit.setVisibility(View.GONE);
            home_phone_edit.setText("");
            weburl.setVisibility(View.VISIBLE);
            weburl_edit.setVisibility(View.GONE);
            weburl_edit.setText("");

            // The directory info block is refreshed from the contact and shown only in display
            // mode; edit mode hides it.
            userDirectoryInfoLayout.updateLayout(extContact);
            userDirectoryInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single switch between the two modes. The flag is stored before updateLayoutsVisibility
     * because both layout methods branch on it. In edit mode the name field is then focused, the
     * keyboard toggled and the cursor placed after any existing text.
     */
    private void setEditMode(boolean editable) {
        editMode = editable;
        updateLayoutsVisibility();
        if (editMode) {
            displayname_edit.requestFocus();

            InputMethodManager inputMgr = (InputMethodManager) displayname_edit
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            String name = displayname_edit.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                displayname_edit.setSelection(name.length());
            }
        }
    }

    /**
     * Refreshes the whole card. It returns early once the activity is missing or finishing or the
     * fragment is detached, so late calls leave the views alone. An XMPPContact is first replaced
     * by the first address-book entry with the same JID, so the card then shows and edits the
     * richer ExtendedContact. contact must be non-null, since the layout methods call into it.
     */
    private void updateContactViews() {
        Log.started(TAG, "initContactData#started");
        if (getActivity() == null || getActivity().isFinishing()
                || isDetached()) {
            return; // no activity or it has been finished
        }
        if (contact instanceof XMPPContact) {
            ArrayList<ExtendedContact> addressContacts = ClientCommonApplication
                    .getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(((XMPPContact) contact).getUri());
            if (addressContacts != null && !addressContacts.isEmpty()) {
                contact = addressContacts.get(0);
            }
        }
        // Visibility is decided before the texts are filled; edit mode seeds its fields from the
        // display texts as they were before this fill.
        updateLayoutsVisibility();

        ContactUIDetails contactInfo = new ContactUIDetails(ClientCommonApplication
                .getInstance().getApplicationContext(), contact);
        populateContactDetailViews(contactInfo);

        Log.finished(TAG, "initContactData#finished");
    }

    /**
     * Copies the strings prepared by ContactUIDetails into the display views; these texts are what
     * edit mode later copies into its EditText fields.
     */
    private void populateContactDetailViews(ContactUIDetails contactDetails) {
        conf_phone.setText(contactDetails.getConfPhone());
        conf_pin1.setText(contactDetails.getConfPin1());
        conf_pin2.setText(contactDetails.getConfPin2());
        home_phone.setText(contactDetails.getHomePhone());
        work_phone.setText(contactDetails.getWorkPhone());
        nametxt.setText(contactDetails.getDisplayName());

        freetxt.setText(contactDetails.getFreeText());
        chat_link.setText(contactDetails.getChatLink());
        mobile_phone.setText(contactDetails.getMobilePhone());
        ext_phone.setText(contactDetails.getExtPhone());
        weburl.setText(contactDetails.getWebUrl());

        textstatus.setText(contactDetails.getPresenceStatus());

        // With no location text both the text and its icon are removed; otherwise the drawable
        // from ContactUIDetails goes on the start side, with padding converted to pixels through
        // the application context.
        if (StringUtils.isEmpty(contactDetails.getLocationText())) {
            location_text.setCompoundDrawables(null, null, null, null);
            location_text.setText("");
        } else {
            location_text.setCompoundDrawablesWithIntrinsicBounds(
                    contactDetails.getLocationDrawable(), 0, 0, 0);
            location_text.setCompoundDrawablePadding(ContextUtils
                    .translateDimensionToPixels(
                            mContext,
                            contactDetails.getLocationDrawablePadding()));
            location_text.setText(contactDetails.getLocationText());
        }

        // Three avatar cases: a custom avatar with a URI is loaded by xmppAvatarManager and the
        // URI is stored as the view tag; a custom avatar without a URI uses a drawable resource;
        // otherwise the default image from AvatarUtils is used. The tag is reset to null whenever
        // no URI load is requested.
        if (!contactDetails.isDefaultAvatar()) {
            if (contactDetails.getAvatarUri() != null) {
                avatar.setTag(contactDetails.getAvatarUri());
                xmppAvatarManager.displayImage(contactDetails.getAvatarUri(),
                        avatar);
            } else {
                avatar.setTag(null);
                avatar.setImageResource(contactDetails.getAvatarImageResource());
            }
        } else {// Sets default avatar
            avatar.setTag(null);
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        // Contacts with an XMPP side get their icon from that contact's status via ResUtils; all
        // others use the drawable chosen by ContactUIDetails.
        if (contactDetails.getXMPPContact() != null) {
            ResUtils.populateXMPPStatusResId(contactDetails.getXMPPContact(),
                    imgstatus);
        } else {
            imgstatus
                    .setImageResource(contactDetails.getPresenceDrawable());
        }

    }

    // hide call buttons for no voice call screenshot
    private void hideVoiceButtons() {
        voice_call_conf.setVisibility(View.INVISIBLE);
        voice_call_home.setVisibility(View.INVISIBLE);
        voice_call_work.setVisibility(View.INVISIBLE);
        voice_call_mobile.setVisibility(View.INVISIBLE);
        voice_call_ext.setVisibility(View.INVISIBLE);
    }

    private void showVoiceButtons() {
        voice_call_conf.setVisibility(View.VISIBLE);
        voice_call_home.setVisibility(View.VISIBLE);
        voice_call_work.setVisibility(View.VISIBLE);
        voice_call_mobile.setVisibility(View.VISIBLE);
        voice_call_ext.setVisibility(View.VISIBLE);
    }

    // hide call buttons for no video license screenshot
    private void hideVideoButtons() {
        video_call_conf.setVisibility(View.GONE);
        video_call_home.setVisibility(View.GONE);
        video_call_work.setVisibility(View.GONE);
        video_call_mobile.setVisibility(View.GONE);
        video_call_ext.setVisibility(View.GONE);
    }

    private void showVideoButtons() {
        video_call_conf.setVisibility(View.VISIBLE);
        video_call_home.setVisibility(View.VISIBLE);
        video_call_work.setVisibility(View.VISIBLE);
        video_call_mobile.setVisibility(View.VISIBLE);
        video_call_ext.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding always leaves edit mode, which discards unsaved edits and rebuilds visibility, then
     * reverts the selection; showing again re-selects the current contact only when one is set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            setEditMode(false);
            onRemoveContactSelection(); // revert Selection
        } else if (contact != null) {
            onSelectContact(contact);
        }
    }

    @Override
    public void onClick(View view) {
        Log.started(TAG, "onClick()#started   view=" + view);
        // xmppUri is the first JID of an ExtendedContact or the URI of an XMPPContact; it stays
        // null for other contacts and for an ExtendedContact without JIDs.
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String xmppUri = null;
        if (contact instanceof ExtendedContact) {
            List<String> jidList = ((ExtendedContact) contact).getJidList();
            if (!jidList.isEmpty()) {
                xmppUri = jidList.get(0);
            }
        } else if (contact instanceof XMPPContact) {
            xmppUri = ((XMPPContact) contact).getUri();
        }
        if (view == btnchat) {
            Log.i(TAG, "onClick()#btnchat");
            Log.d(TAG,
                    "Here we start initializing the XMPP chat window");

            // Here, we need to create the UI chat. Thus, we need a ChatBean
            // object.
            if (contact instanceof ExtendedContact) {
                XMPPContact xmppContact = app.getXmppContactManager()
                        .findContactByXmppUri(xmppUri);
                if (xmppContact == null) {
                    xmppContact = app
                            .getXmppContactManager()
                            .createTempXmppContact((ExtendedContact) contact);
                }
                onCreateSingleChat(xmppContact);
            } else {
                onCreateSingleChat((XMPPContact) contact);
            }
            return;
        } else if (view == addToImBuddiesButton) {
            // Adding to the roster is refused with a Toast when an entry already exists.
            // Formatting the message with the URI may throw, in which case the plain message is
            // used.
            AbstractContact tempContact = ClientCommonApplication
                    .getInstance().getXmppContactManager()
                    .findContactByXmppUri(xmppUri);
            if (tempContact != null) {
                String error;
                try {
                    error = getString(R.string.search_exists, xmppUri);
                } catch (Exception e) {
                    error = getString(R.string.search_exists);
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // With XMPP enabled, a contact whose URI equals the user's own XMPP user name,
            // ignoring case, is refused as well.
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                UCConfiguration config = ClientCommonApplication.getInstance()
                        .getUCConfiguration();
                String ownerJID = config.getXmppUserName();
                if (xmppUri.equalsIgnoreCase(ownerJID)) {
                    Toast.makeText(mContext,
                            getString(R.string.contactownerremind),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (contact instanceof XMPPContact
                    && ClientCommonApplication.getInstance()
                            .getXmppContactManager().getAddressbook()
                            .canUploadAddressBook()) {
                contactTask = new ContactTask(getActivity(), xmppUri, null);
                contactTask.execute();
            } else if (contact instanceof ExtendedContact) {
                XMPPContact tempXMPPContact = ClientCommonApplication
                        .getInstance().getXmppContactManager()
                        .createTempXmppContact((ExtendedContact) contact);
                ClientCommonApplication.getInstance().getXmppManager()
                        .addEntryFromAddressbook(tempXMPPContact);
            } else {
                BackgroundToast.show(ClientCommonApplication.getInstance(),
                        ClientCommonApplication.getInstance().getString(
                                R.string.address_book_schema_error));
            }
        } else if (view == chat_room) {
            if (ClientCommonApplication.getInstance().isXmppConnected()) {
                XMPPContact xmppContact;
                if (contact instanceof ExtendedContact) {
                    xmppContact = app.getXmppContactManager()
                            .findContactByXmppUri(xmppUri);
                    if (xmppContact == null) {
                        xmppContact = app.getXmppContactManager()
                                .createTempXmppContact((ExtendedContact) contact);
                    }
                } else {
                    xmppContact = (XMPPContact) contact;
                }
                app.getXmppManager().joinGroupChat(xmppContact.getMyRoomId());
            } else {
                Toast.makeText(mContext, R.string.connectionlost,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (view == btnsms) {
            // An address-book contact passes every number it holds, each as getNumberToBeDialed;
            // other contacts pass their raw SIP URI when it survives stripping. The list can be
            // empty, and sendSmsMms is called with it anyway.
            ArrayList<String> sendToList = new ArrayList<String>();
            if (contact instanceof ExtendedContact) {
                List<Communication> commList = ((ExtendedContact) contact)
                        .getAllNumbers();
                for (Communication comm : commList) {
                    sendToList.add(comm.getNumberToBeDialed());
                }
            } else if (!TextUtils.isEmpty(contact.getSipUri())
                    && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact
                            .getSipUri()))) {
                sendToList.add(contact.getSipUri());
            }
            ContextUtils.sendSmsMms(getActivity(), sendToList,
                    contact.getDisplayName());
        } else if (view == ok_button) {
            // Saving builds a new ExtendedContact rather than changing the shown one. For an
            // address-book contact it copies id, default number, favorite flag, address, email,
            // first JID, names, first work and first mobile number and the directory fields; an
            // XMPPContact contributes only its URI as JID. Home and conference entries are not
            // copied, so the edited values replace them, and an emptied home field removes the
            // home phone.
            hideKeyboard();

            String displayNameString = displayname_edit.getText().toString();

            String webUrlString = weburl_edit.getText().toString();

            String confNumber = conf_phone_edit.getText().toString();
            String pinOne = conf_pin1_edit.getText().toString();
            String pinTwo = conf_pin2_edit.getText().toString();

            String homePhone = home_phone_edit.getText().toString();

            String jid = "";
            ExtendedContact tempExtContact = new ExtendedContact();

            if (contact instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact) contact;

                tempExtContact.setId(extContact.getId());
                tempExtContact.setDefaultNumber(extContact.getDefaultNumber());
                tempExtContact.setFavorite(extContact.isFavorite());

                tempExtContact.setAddress(extContact.getAddress());
                tempExtContact.setEmail(extContact.getEmail());

                if (!extContact.getJidList().isEmpty()) {
                    jid = extContact.getJidList().get(0);
                    tempExtContact.addJid(jid);
                }

                tempExtContact.setFirstName(extContact.getFirstName());
                tempExtContact.setLastName(extContact.getLastName());
                tempExtContact.setEmail(extContact.getEmail());
                tempExtContact.setAddress(extContact.getAddress());

                if (!extContact.getWorkPhoneList().isEmpty()) {
                    tempExtContact.addWorkPhone(extContact.getWorkPhoneList()
                            .get(0));
                }

                if (!extContact.getMobilePhoneList().isEmpty()) {
                    tempExtContact.addMobilePhone(extContact
                            .getMobilePhoneList().get(0));
                }
                copyDirectoryFields(extContact, tempExtContact);
            } else if (contact instanceof XMPPContact) {
                jid = ((XMPPContact) contact).getUri();
                tempExtContact.addJid(jid);
            }

            // Change to a resource
            if (displayNameString.length() > 100) {
                Toast.makeText(mContext,
                        getString(R.string.contactdisplaynametoolong),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (tempExtContact != null) {
                tempExtContact.setName(displayNameString);
                tempExtContact.setWeb(webUrlString);
                if (!TextUtils.isEmpty(homePhone)) {
                    tempExtContact.createHomePhone(homePhone);
                }

                // A conference number is created with both PINs only when the number field is
                // non-empty; PINs typed without a number are dropped.
                if (!TextUtils.isEmpty(confNumber)) {
                    tempExtContact
                            .createConfNumber(confNumber, pinOne, pinTwo);
                }
            }

            // Edit mode ends before the upload is started. The copy is uploaded only when the
            // address book accepts uploads; otherwise nothing is saved and the schema error is
            // shown, while the card already shows display mode again.
            setEditMode(false);
            hideKeyboard();
            if (ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().canUploadAddressBook()) {
                new ContactTask(getActivity(), tempExtContact).execute();
            } else {
                BackgroundToast.show(ClientCommonApplication.getInstance(),
                        ClientCommonApplication.getInstance().getString(
                                R.string.address_book_schema_error));
            }
        } else if (view == cancel_button) {
            // Cancel just leaves edit mode; the fields are refilled from the display texts on the
            // next edit, so nothing typed survives.
            setEditMode(false);
            hideKeyboard();
            return;
        } else if (view == freetxt && !TextUtils.isEmpty(freetxt.getText())) {
            Intent intent = new Intent(getActivity(),
                    ExpandedIMStatusActivity.class);
            intent.putExtra("extra_contact_name",
                    nametxt.getText());
            intent.putExtra("extra_contact_status",
                    freetxt.getText());
            startActivity(intent);
        }
        Log.finished(TAG, "onClick()#finished");
    }

    /**
     * The chat opens only when the bean is non-null and the host activity implements
     * ChatManagementListener; otherwise the click has no visible effect.
     */
    private void onCreateChat(ChatBean bean) {
        if (bean != null) {
            Activity activity = getActivity();
            if (activity instanceof ChatManagementListener) {
                ((ChatManagementListener) activity).initiateChat(bean);
            }
        }
    }

    private void onCreateSingleChat(XMPPContact contact) {
        // create chat bean instance and retrieve its address
        ChatBean bean = MockMSRPChatManager.getInstance()
                .retrieveContactChat(contact, null);

        onCreateChat(bean);
    }

    /**
     * Phones only: the fragment's own toolbar gets the contactcard menu, sends item clicks into
     * onOptionsItemSelected and the navigation icon into onBackPressed. On tablets toolbar stays
     * null and the menu comes from onCreateOptionsMenu instead.
     */
    private void initToolbar(View view) {
        if (!ClientCommonApplication.getInstance().isTablet()) {
            toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
            toolbar.inflateMenu(R.menu.contactcard);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setTitle(R.string.contact_profile);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Refreshes both menu paths: the activity's options menu is invalidated, and the phone
     * toolbar's menu is passed straight to onPrepareOptionsMenu so it follows the same rules.
     */
    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only on tablets, matching setHasOptionsMenu in onCreate; phones already hold
        // the same menu in the toolbar.
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.contactcard, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Either item may be absent from the menu, so every change is null-guarded.
        MenuItem favorite = menu.findItem(R.id.favorite);
        MenuItem edit = menu.findItem(R.id.edit);

        // Favorite and edit appear only for address-book contacts outside edit mode; the favorite
        // icon and title show the action that a click would perform.
        if (contact instanceof ExtendedContact && !editMode) {
            if (favorite != null) {
                favorite.setVisible(true);

                ExtendedContact extContact = (ExtendedContact) contact;
                if (extContact.isFavorite()) {
                    favorite.setIcon(R.drawable.action_contactcard_favorite_on);
                    favorite.setTitle(R.string.remove_from_favorites);
                } else {
                    favorite.setIcon(R.drawable.action_contactcard_favorite_off);
                    favorite.setTitle(R.string.add_to_favorites);
                }
            }

            if (edit != null) {
                edit.setVisible(true);
            }
        } else {
            if (favorite != null) {
                favorite.setVisible(false);
            }

            if (edit != null) {
                edit.setVisible(false);
            }
        }

        // With chat licensed, the subscribe title follows canSubscribe; an address-book contact
        // uses the roster contact of its first JID, treats a missing roster contact as
        // subscribable, and hides the item when it has no JID.
        if (LicenseManager.getInstance().isChatLicensed()) {
            if (contact instanceof XMPPContact) {
                MenuItem subscribe = menu.findItem(R.id.subscribe);
                if (subscribe != null) {
                    XMPPContact xmppContact = (XMPPContact) contact;
                    if (xmppContact.canSubscribe()) {
                        subscribe.setTitle(R.string.contextmenu_subscribe);
                    } else {
                        subscribe.setTitle(R.string.contextmenu_unsubscribe);
                    }
                }
            } else if (contact instanceof ExtendedContact) {
                MenuItem subscribe = menu.findItem(R.id.subscribe);
                if (subscribe != null) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    List<String> jids = extContact.getJidList();
                    if (jids.size() > 0) {
                        subscribe.setVisible(true);
                        XMPPContact xmppContact = ClientCommonApplication
                                .getInstance().getXmppContactManager()
                                .findContactByXmppUri(jids.get(0));

                        if (xmppContact == null || xmppContact.canSubscribe()) {
                            subscribe.setTitle(R.string.contextmenu_subscribe);
                        } else {
                            subscribe
                                    .setTitle(R.string.contextmenu_unsubscribe);
                        }
                    } else {
                        subscribe.setVisible(false);
                    }
                }
            }
        }

        // Runs last, so its choice for edit overrides the one above: edit and remove are hidden
        // only for an XMPPContact with no roster entry, and shown for any other contact, including
        // an address-book contact in edit mode.
        MenuItem remove = menu.findItem(R.id.remove);

        if (contact instanceof XMPPContact
                && ClientCommonApplication.getInstance()
                        .getXmppContactManager()
                        .findContactByXmppUri(((XMPPContact) contact).getUri()) == null) {

            if (edit != null) {
                edit.setVisible(false);
            }

            if (remove != null) {
                remove.setVisible(false);
            }

        } else {
            if (edit != null) {
                edit.setVisible(true);
            }

            if (remove != null) {
                remove.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
        // The superclass is called first, but its return value is not used; this method returns
        // true only for favorite and remove, and false for subscribe, edit and unknown items.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.favorite) {
            // Needs an XMPP connection and an address-book contact. The flag and the favorites
            // group change locally first and the menu is refreshed, then the group is sent with
            // editGroup and listeners are notified, which leads back into onContactDataChanged
            // here.
            if (ClientCommonApplication.getInstance().isXmppConnected()
                    && contact instanceof ExtendedContact) {
                ClientCommonApplication app = ClientCommonApplication
                        .getInstance();
                ExtendedContact extContact = ((ExtendedContact) contact);

                Addressbook addressbook = app.getXmppContactManager()
                        .getAddressbook();
                Group favorites = addressbook.getFavorites();

                boolean toAdd = !extContact.isFavorite();

                extContact.setFavorite(toAdd);
                if (!toAdd) {
                    favorites.removeContact(extContact);
                } else {
                    favorites.addContact(extContact);
                }
                updateToolbar();

                app.getXmppManager().editGroup(favorites, addressbook);
                ClientCommonApplication.getInstance().getXmppContactManager()
                        .notifyContactDataChanged();
            }
        } else if (item.getItemId() == R.id.subscribe) {
            // An XMPPContact decides by its own canSubscribe. An address-book contact uses its
            // first JID and subscribes when no roster contact exists; without a JID nothing is
            // sent.
            if (contact instanceof XMPPContact) {
                XMPPContact xmppContact = (XMPPContact) contact;
                if (xmppContact.canSubscribe()) {
                    ClientCommonApplication.getInstance().getXmppManager()
                            .sendSubscribe(((XMPPContact) contact).getUri());
                } else {
                    ClientCommonApplication.getInstance().getXmppManager()
                            .sendUnSubscribe(((XMPPContact) contact).getUri());
                }
            } else if (contact instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact) contact;
                List<String> jids = extContact.getJidList();
                if (jids.size() > 0) {
                    String xmppUri = jids.get(0);
                    XMPPContact xmppContact = ClientCommonApplication
                            .getInstance().getXmppContactManager()
                            .findContactByXmppUri(xmppUri);

                    if (xmppContact == null || xmppContact.canSubscribe()) {
                        ClientCommonApplication.getInstance().getXmppManager()
                                .sendSubscribe(xmppUri);
                    } else {
                        ClientCommonApplication.getInstance().getXmppManager()
                                .sendUnSubscribe(xmppUri);
                    }

                }
            }
            return false;
        } else if (item.getItemId() == R.id.remove) {
            // Removal asks for confirmation first; OK runs ContactManageTask with
            // CONTACT_COMMAND_REMOVE on the contact shown at that moment, and cancel only closes
            // the dialog.
            ThemedAlertDialog rmdialog = new ThemedAlertDialog.Builder(getActivity())
                    .setMessage(R.string.deletecontactremind)
                    .setTitle(R.string.contact_delete)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                    new ContactManageTask(CONTACT_COMMAND_REMOVE,
                                            contact).execute();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                }
                            }).build();
            rmdialog.show();
        } else if (item.getItemId() == R.id.edit) {
            // Entering edit mode a second time is skipped, so text already typed is kept.
            if (!editMode) {
                setEditMode(true);
            }
            return false;
        } else {
            return false;
        }

        return true;
    }

    @Override
    public synchronized void onContactDataChanged() {
        Log.started(TAG, "onContactDataChanged()#started");
        // Re-reads the shown contact from the data sources: an XMPPContact becomes its first
        // address-book entry by JID or else its roster entry, and an address-book contact is
        // looked up again by id. If nothing is found, such as after a deletion, contact and views
        // stay as they were.
        final AbstractContact originalContact = contact;
        AbstractContact oldContact = null;
        if (originalContact instanceof XMPPContact) {
            List<ExtendedContact> addressContacts = ClientCommonApplication
                    .getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(((XMPPContact) originalContact).getUri());
            if (addressContacts != null && !addressContacts.isEmpty()) {
                oldContact = addressContacts.get(0);
            } else {
                oldContact = ClientCommonApplication.getInstance()
                        .getXmppContactManager()
                        .findContactByXmppUri(((XMPPContact) originalContact).getUri());
            }
        } else if (originalContact instanceof ExtendedContact) {
            oldContact = ClientCommonApplication
                    .getInstance()
                    .getXmppContactManager()
                    .getAddressbook()
                    .getContactById(((ExtendedContact) originalContact).getId());
        }
        if (oldContact != null) {
            // If a favorite group change was detected, we need to update view
            // in a moment.
            if (originalContact instanceof ExtendedContact
                    && oldContact instanceof ExtendedContact) {
                if (((ExtendedContact) originalContact).isFavorite() != ((ExtendedContact) oldContact)
                        .isFavorite()) {
                }
            }

            // The field is replaced at once, before the posted refresh runs, so clicks and menu
            // preparation see the new object immediately.
            this.contact = oldContact;

            // update viewing contact, because contact data could be changed.
            handler.post(new Runnable() {
                public void run() {
                    Log.started(TAG, "onContactDataChanged()#run()#started");
                    // Re-checked inside the runnable because the fragment may have been detached
                    // between posting and running.
                    if (getActivity() == null || isDetached()) {
                        return; // no activity or it has been finished
                    }
                    updateContactViews();

                    Log.finished(TAG, "onContactDataChanged()#run()#finished");
                }
            });
        }
        Log.finished(TAG, "onContactDataChanged()#finished");
    }

    private void dismissProgressDialog() {
        // Safe to call before any dialog was created or after it was already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onBackPressed() {
        // The keyboard is hidden before the activity handles back, which pops or closes the card.
        hideKeyboard();
        Activity activity = getActivity();
        if (activity != null) {
            // Give activity to process pop that fragment
            activity.onBackPressed();
        }
    }

    /**
     * Blanks name, location text and icon, free text, chat link, web URL and two edit fields, then
     * finishes the host activity unless the fragment is detached.
     */
    public void onClear() {
        nametxt.setText("");
        location_text.setText("");
        location_text.setCompoundDrawables(null, null, null, null);
        freetxt.setText("");
        chat_link.setText("");
        weburl.setText("");
        displayname_edit.setText("");
        weburl_edit.setText("");
        if (!isDetached()) {
            hideKeyboard();
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the contact manager from calling into the destroyed fragment; open
        // dialogs from ContactManageTask and the last ContactTask are closed as well.
        ClientCommonApplication
                .getInstance()
                .getXmppContactManager()
                .removeContactModificationListener(this);
        dismissProgressDialog();

        if (contactTask != null) {
            contactTask.dismissDialog();
        }

        super.onDestroy();
    }

    @Override
    public void onAddressBookLoaded() {
        // A freshly loaded address book is handled like any other data change, re-reading and
        // redrawing the contact.
        onContactDataChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the login check from onCreate on every resume, finishing the activity once the
        // user is logged out.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
            return;
        }
        chat_id.setText(R.string.im_address);
    }

    /** Copies the directory fields, extension and SIP number that a contact card does not edit. */
    private static void copyDirectoryFields(ExtendedContact from, ExtendedContact to) {
        // Used by the OK handler and syncDirectoryData. Only the first extension and the first SIP
        // number are carried over; further entries are dropped, and the other fields are assigned
        // straight from the source getters.
        to.setBwUserId(from.getBwUserId());
        to.setDepartment(from.getDepartment());
        to.setGroupId(from.getGroupId());
        to.setHgFirstName(from.getHgFirstName());
        to.setHgLastName(from.getHgLastName());
        to.setPager(from.getPager());
        to.setTitle(from.getTitle());
        to.setYahooId(from.getYahooId());

        if (!from.getExtNumberList().isEmpty()) {
            to.addExtPhone(from.getExtNumberList().get(0));
        }
        if (!from.getSipPhoneList().isEmpty()) {
            to.addSipPhone(from.getSipPhoneList().get(0));
        }
    }

    /**
     * Syncs ExtendedContact with directory data
     */
    private void syncDirectoryData() {
        // Runs on a background thread. It copies the current address-book contact keeping only the
        // first entry of each number list, queries the directory by its first JID or else by its
        // first home number with the configured directory sources, merges the first result, and
        // uploads the copy only when something changed and the address book accepts uploads.
        boolean toUpdate = false;
        // Callers start this only after checking that the contact is an ExtendedContact.
        ExtendedContact oldExtContact = (ExtendedContact) contact;
        final ExtendedContact newExtContact = new ExtendedContact();

        newExtContact.setId(oldExtContact.getId());
        newExtContact.setDefaultNumber(oldExtContact.getDefaultNumber());
        newExtContact.setFavorite(oldExtContact.isFavorite());

        newExtContact.setName(oldExtContact.getName());
        newExtContact.setAddress(oldExtContact.getAddress());
        newExtContact.setEmail(oldExtContact.getEmail());
        newExtContact.setWeb(oldExtContact.getWeb());

        copyDirectoryFields(oldExtContact, newExtContact);

        if (!oldExtContact.getJidList().isEmpty()) {
            newExtContact.addJid(oldExtContact.getJidList().get(0));
        }
        newExtContact.setFirstName(oldExtContact.getFirstName());
        newExtContact.setLastName(oldExtContact.getLastName());
        newExtContact.setEmail(oldExtContact.getEmail());
        newExtContact.setAddress(oldExtContact.getAddress());

        if (!oldExtContact.getWorkPhoneList().isEmpty()) {
            newExtContact.addWorkPhone(oldExtContact.getWorkPhoneList().get(0));
        }

        if (!oldExtContact.getMobilePhoneList().isEmpty()) {
            newExtContact.addMobilePhone(oldExtContact.getMobilePhoneList()
                    .get(0));
        }

        if (!oldExtContact.getHomePhoneList().isEmpty()) {
            newExtContact
                    .addHomePhone(oldExtContact.getHomePhoneList().get(0));
        }

        if (!oldExtContact.getConfNumberList().isEmpty()) {
            newExtContact.addConfNumber(oldExtContact.getConfNumberList()
                    .get(0));
        }

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
        // The JID is passed to getContactInfoByEmail as the lookup key; a contact with neither a
        // JID nor a home number is not queried at all.
        if (!newExtContact.getJidList().isEmpty()) {
            try {
                ContactsData dirInfo = xsiRequestManager
                        .getContactInfoByEmail(newExtContact.getJidList()
                                .get(0));
                toUpdate = populateContactInformation(toUpdate, newExtContact,
                        dirInfo);
            } catch (XsiException e) {
            }
        } else if (!newExtContact.getHomePhoneList().isEmpty()) {
            try {
                ContactsData dirInfo = xsiRequestManager
                        .getContactInfoByNumber(
                                newExtContact.getHomePhoneList().get(0)
                                        .getNumber(),
                                app.getUCConfiguration()
                                        .getXsiDirectorySources());
                toUpdate = populateContactInformation(toUpdate, newExtContact,
                        dirInfo);
            } catch (XsiException e) {
            }
        }

        if (toUpdate
                && app.getXmppContactManager().getAddressbook()
                        .canUploadAddressBook()) {
            // ContactTask is started on the UI thread, and only while the fragment is attached and
            // its activity is still running.
            if (!isDetached() && getActivity() != null
                    && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Kept in contactTask so onDestroy can dismiss its dialog.
                        contactTask = new ContactTask(getActivity(),
                                newExtContact);
                        contactTask.execute();
                    };
                });
            }
        }
    }

    /**
     * Copies the first enterprise directory entry into the contact.
     *
     * @param toUpdate
     * @param newExtContact
     * @param dirInfo
     * @return true if the contact was already marked for update or any field
     *         was changed
     */
    private boolean populateContactInformation(boolean toUpdate,
            ExtendedContact newExtContact, ContactsData dirInfo) {
        // Only the first enterprise entry is merged; with null data or an empty list the given
        // toUpdate value is returned unchanged.
        if (dirInfo != null) {
            ArrayList<ContactInfo> entContacts = dirInfo
                    .getEnterpriseContacts();
            if (!entContacts.isEmpty()) {
                ContactInfo data = entContacts.get(0);

                // Each text field changes only when the directory value is non-null and differs
                // from the copy, so a null directory value never clears a field. Example: a
                // directory title "Engineer" against a copy with no title sets the title and turns
                // toUpdate true.
                if (data.getFirstName() != null
                        && !data.getFirstName().equals(
                                newExtContact.getFirstName())) {
                    newExtContact.setFirstName(data.getFirstName());
                    toUpdate = true;
                }
                if (data.getLastName() != null
                        && !data.getLastName().equals(
                                newExtContact.getLastName())) {
                    newExtContact.setLastName(data.getLastName());
                    toUpdate = true;
                }
                if (data.getHgFirstName() != null
                        && !data.getHgFirstName().equals(
                                newExtContact.getHgFirstName())) {
                    newExtContact.setHgFirstName(data.getHgFirstName());
                    toUpdate = true;
                }
                if (data.getHgLastName() != null
                        && !data.getHgLastName().equals(
                                newExtContact.getHgLastName())) {
                    newExtContact.setHgLastName(data.getHgLastName());
                    toUpdate = true;
                }
                if (data.getTitle() != null
                        && !data.getTitle().equals(newExtContact.getTitle())) {
                    newExtContact.setTitle(data.getTitle());
                    toUpdate = true;
                }
                if (data.getDepartment() != null
                        && !data.getDepartment().equals(
                                newExtContact.getDepartment())) {
                    newExtContact.setDepartment(data.getDepartment());
                    toUpdate = true;
                }
                if (data.getGroupId() != null
                        && !data.getGroupId()
                                .equals(newExtContact.getGroupId())) {
                    newExtContact.setGroupId(data.getGroupId());
                    toUpdate = true;
                }
                if (data.getEmailAddress() != null
                        && !data.getEmailAddress().equals(
                                newExtContact.getEmail())) {
                    newExtContact.setEmail(data.getEmailAddress());
                    toUpdate = true;
                }
                // The address is rebuilt from the directory entry and compared whole with equals;
                // any difference replaces the stored address.
                Address newAddr = new Address(data);
                if (!newAddr.equals(newExtContact.getAddress())) {
                    newExtContact.setAddress(newAddr);
                    toUpdate = true;
                }

                // Numbers are compared by containment, not equality: a stored work number
                // "+15550100" already contains directory number "5550100" and is kept, while a
                // stored "0100" is edited to "5550100". With no work number yet one is created,
                // and a failed edit leaves the number and toUpdate unchanged. Extension and mobile
                // follow the same rule.
                if (!TextUtils.isEmpty(data.getNumber())) {
                    if (newExtContact.getWorkPhoneList().isEmpty()) {
                        newExtContact.createWorkPhone(data.getNumber());
                        toUpdate = true;
                    } else if (!newExtContact.getWorkPhoneList().get(0)
                            .getNumber().contains(data.getNumber())) {
                        try {
                            newExtContact.editWorkPhone(0, data.getNumber());
                            toUpdate = true;
                        } catch (EditFailedException e) {
                        }
                    }
                }
                if (!TextUtils.isEmpty(data.getExtension())) {
                    if (newExtContact.getExtNumberList().isEmpty()) {
                        newExtContact.createExtension(data.getExtension());
                        toUpdate = true;
                    } else if (!newExtContact.getExtNumberList().get(0)
                            .getNumber().contains(data.getExtension())) {
                        try {
                            newExtContact.editExtPhone(0, data.getExtension());
                            toUpdate = true;
                        } catch (EditFailedException e) {
                        }
                    }
                }
                if (!TextUtils.isEmpty(data.getMobile())) {
                    if (newExtContact.getMobilePhoneList().isEmpty()) {
                        newExtContact.createMobilePhone(data.getMobile());
                        toUpdate = true;
                    } else if (!newExtContact.getMobilePhoneList().get(0)
                            .getNumber().contains(data.getMobile())) {
                        try {
                            newExtContact
                                    .editMobilePhone(0, data.getMobile());
                            toUpdate = true;
                        } catch (EditFailedException e) {
                        }
                    }
                }

                // The user id, pager and yahoo_id values are stored as Communication objects with
                // a fixed type string and compared by number; a missing object or a different
                // number replaces it.
                if (!TextUtils.isEmpty(data.getId())) {
                    if (newExtContact.getBwUserId() == null
                            || !data.getId().equals(
                                    newExtContact.getBwUserId().getNumber())) {
                        Communication bwUserId = new Communication();
                        bwUserId.setNumber(data.getId());
                        bwUserId.setType("bw_userid");
                        newExtContact.setBwUserId(bwUserId);

                        toUpdate = true;
                    }
                }
                if (!TextUtils.isEmpty(data.getPager())) {
                    if (newExtContact.getPager() == null
                            || !data.getPager().equals(
                                    newExtContact.getPager().getNumber())) {
                        Communication pager = new Communication();
                        pager.setNumber(data.getPager());
                        pager.setType("pager");
                        newExtContact.setPager(pager);

                        toUpdate = true;
                    }
                }

                if (!TextUtils.isEmpty(data.getYahooId())) {
                    if (newExtContact.getYahooId() == null
                            || !data.getYahooId().equals(
                                    newExtContact.getYahooId().getNumber())) {
                        Communication yahooId = new Communication();
                        yahooId.setNumber(data.getYahooId());
                        yahooId.setType("yahoo_id");
                        newExtContact.setYahooId(yahooId);

                        toUpdate = true;
                    }
                }
            }
        }
        return toUpdate;
    }

    @Override
    protected View getFocusPool() {
        // Focus-holding layout handed to SelectableFragment.
        return focusPool;
    }

    @Override
    public void onEmailButtonClicked(String email) {
        // Email clicks from the directory info layout open an email intent for that address with
        // an empty second argument.
        startActivity(IntentUtils.getEmailIntent(email, ""));
    }

    /**
     * Asynchronous task running contact management commands
     *
     */
    protected class ContactManageTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Compared with the CONTACT_COMMAND_* codes in doInBackground and onPostExecute.
         */
        private final int type;
        /**
         * Captured when the task is built and shadowing the fragment's field, so later changes to
         * the shown contact do not affect this removal.
         */
        private AbstractContact contact;

        public ContactManageTask(int type, AbstractContact contact) {
            super();
            this.type = type;
            this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate progress dialog in the fragment's progressDialog field, only
            // while the fragment is attached.
            super.onPreExecute();

            if (getActivity() != null && !isDetached()) {
                String message = getString(R.string.processing);

                progressDialog = ProgressDialog.show(getActivity(), "",
                        message, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Only the remove command does work; result becomes true once removal has been
            // requested, and stays false for other commands or when the fragment has no activity.
            Boolean result = false;

            if (getActivity() != null && !isDetached()) {
                if (type == CONTACT_COMMAND_REMOVE) {
                    // An XMPPContact is deleted from the server and its chat closed; nothing is
                    // removed from the address book for it.
                    if (contact instanceof XMPPContact) {
                        ClientCommonApplication.getInstance()
                                .getXmppContactManager()
                                .deleteContactFromServer(getActivity(),
                                        ((XMPPContact) contact).getUri());
                        MockMSRPChatManager.getInstance().closeContactChat(
                                ((XMPPContact) contact).getUri());
                    } else if (contact instanceof ExtendedContact) {
                        ExtendedContact extContact = ((ExtendedContact) contact);
                        if (!extContact.getJidList().isEmpty()) {
                            String jid = extContact.getJidList().get(0);
                            ClientCommonApplication.getInstance().getXmppContactManager()
                                    .deleteContactFromServer(getActivity(), jid);
                            MockMSRPChatManager.getInstance()
                                    .closeContactChat(jid);

                            // wait until the roster entry is gone
                            int i = 0;
                            while (ClientCommonApplication.getInstance().getXmppContactManager()
                                    .findContactByXmppUri(jid) != null
                                    && i < 12 * 5000) {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                }
                                i = i + 5000;
                            }
                        }
                        // The address-book entry is removed locally, then through the XMPP
                        // manager, and listeners are notified, which reaches onContactDataChanged
                        // here.
                        ClientCommonApplication.getInstance().getXmppContactManager()
                                .getAddressbook().removeContact(extContact);
                        ClientCommonApplication.getInstance().getXmppManager()
                                .removeExtendedContact(
                                        extContact,
                                        ClientCommonApplication.getInstance()
                                                .getXmppContactManager()
                                                .getAddressbook());
                        ClientCommonApplication.getInstance().getXmppContactManager()
                                .notifyContactDataChanged();
                    }

                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is closed first in every case, even if the fragment is detached.
            dismissProgressDialog();

            if (!isDetached()) {
                if (type == CONTACT_COMMAND_EDIT) {
                    if (!result) {
                        // rename action failed
                        Toast.makeText(mContext, R.string.renamefailure,
                                Toast.LENGTH_SHORT).show();
                    } else {

                        nametxt.setText(contact.getDisplayName());
                        hideKeyboard();
                    }

                } else if (type == CONTACT_COMMAND_REMOVE) {
                    // delete contact action has been processed
                    // finish activity if action succeeded
                    // notify user otherwise
                    if (!result) {
                        Toast.makeText(mContext,
                                R.string.removecontactfailure,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // After a successful removal edit mode is cleared and back is triggered so
                        // the host activity pops or closes the card; a failure only shows a Toast.
                        editMode = false;
                        onBackPressed();
                    }
                }
            }
        }
    }
}
