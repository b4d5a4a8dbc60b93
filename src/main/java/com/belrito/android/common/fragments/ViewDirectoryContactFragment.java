/*
 * Shows one contact's profile card and turns its buttons into actions. The card covers three kinds
 * of contact: directory, phonebook (local) or unknown. The actions are voice and video calls,
 * SMS/MMS, adding to the phonebook, adding an IM buddy, starting a chat and calling a conference
 * room. onCreateView binds every view, registers the fragment as the click listener and calls
 * initContactInfoUI, which fills the card from the contactInfo field. That field is set by
 * newInstance or setContactInfo before the view exists and can be replaced later through
 * updateContactInfo. When the contact has a bridge id, BridgeIdLookupTask resolves the bridge
 * number off the main thread and stores it in the bridgeNumber field that handleCallRoom reads.
 * onCreate and onResume both finish the activity when the application reports no login.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.EmailListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.common.listener.OnEmailSendButtonListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * One click listener, onClick, serves every button on the card and tells them apart by reference.
 * The fragment also receives directory-info events, email-row send clicks and IM contact-add
 * completion. Selection changes are reported through the inherited onSelectContact and
 * onRemoveContactSelection hooks.
 */
public class ViewDirectoryContactFragment extends SelectableFragment
                                          implements View.OnClickListener,
                                                     DirectoryInfoEventListener,
                                                     OnEmailSendButtonListener,
                                                     OnContactAddListener {
    /***********************************************************************
     * Constants
     ***********************************************************************/
    public static final String TAG = ViewDirectoryContactFragment.class.getSimpleName();

    /***********************************************************************
     * Private Fields
     ***********************************************************************/
    private UserDirectoryInfo                          userDirectoryInfo;
    private View                                       mobileLayout;
    private View                                       extensionLayout;
    private View                                       numberLayout;
    /**
     * Looked up in initContactInfoUI rather than onCreateView, so it stays null until the card has
     * been filled once; onContactSuccessfullyAdded checks for that.
     */
    private LinearLayout                               addToImBuddiesLayout;
    private ImageView                                  directoryIcon;
    private LinearLayout                               contactcardlayout;
    private TextView                                   imIDTextView;
    private TextView                                   nametxt;
    private TextView                                   extension_phonelink;
    private TextView                                   number_phonelink;
    private TextView                                   mobile_phonelink;
    private TextView                                   mainNumberTextView;
    /**
     * Application context taken in onCreate; used for the email list adapter and for toasts.
     */
    private Context                                    mContext;
    private View                                       sendSmsMmsLayout;
    private ImageButton                                addToContactsButton;
    private ImageButton                                addToImBuddiesButton;
    private ImageButton                                startChatButton;
    private View                                       addToContactsLayout;
    /**
     * Most recently started add-buddy task, kept only so onDestroy can dismiss its dialog.
     */
    private ContactTask                                contactTask;
    private View                                       myRoomLayout;
    private TextView                                   myRoomNumberTextView;
    private ImageButton                                myRoomBtnVoiceCall;
    private TextView                                   addToContactTextView;
    /**
     * Contact currently shown. BridgeIdLookupTask compares against it by reference to tell whether
     * its result still belongs on screen.
     */
    private ContactInfo                                contactInfo;
    private LinearLayout                               focusPool;
    private ContactAvatarManager                       imageManager;
    private View                                       emailLayout;
    private ListView                                   emailListView;
    /**
     * Bridge number resolved by BridgeIdLookupTask. It is set to "" when the lookup found nothing.
     * While it is empty or not yet set, handleCallRoom dials a SIP URL built from the bridge and
     * room ids instead.
     */
    private String                                     bridgeNumber;
    /**
     * Assigned only on phones; on tablets it is never looked up and stays null.
     */
    private Toolbar                                    toolbar;
    private ImageButton                                mobileBtnVoiceCall;
    private ImageButton                                mobileBtnVideoCall;
    private ImageButton                                extensionBtnVoiceCall;
    private ImageButton                                extensionBtnVideoCall;
    private ImageButton                                numberBtnVoiceCall;
    private ImageButton                                numberBtnVideoCall;
    private ImageButton                                sendSmsMmsButton;

    /**
     * Factory method.
     * 
     * @return A new instance of the class.
     */
    public static ViewDirectoryContactFragment newInstance(final ContactInfo contactInfo, SelectionListener selectionListener) {
        // The contact and selection listener are stored before the view exists. onCreateView then
        // draws the card from this contact, so it must not be null.
        final ViewDirectoryContactFragment f = new ViewDirectoryContactFragment();
        f.setContactInfo(contactInfo);
        f.setSelectionListener(selectionListener);
        return f;
    }

    public void updateContactInfo(final ContactInfo contactInfo) {
        // Reference comparison: the card is redrawn only for a different object, not when the same
        // object's fields change. Redrawing passes getView(), so the view must already exist.
        if (this.contactInfo != contactInfo) {
            this.contactInfo = contactInfo;
            initContactInfoUI(getView());
        }
        // The options menu is refreshed on every call, even when the contact did not change.
        updateToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, unlike the activity, is taken once and reused for the
        // fragment's lifetime.
        mContext = getActivity().getApplicationContext();
        imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
        // The activity is finished when not logged in, but onCreate still runs to its end.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.directory_contact_fragment, container, false);
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        initToolbar(view);
        directoryIcon = (ImageView) view.findViewById(R.id.directory_icon);
        contactcardlayout = (LinearLayout) view.findViewById(R.id.directory_contactcard);
        sendSmsMmsLayout = view.findViewById(R.id.send_sms_mms_layout);
        mobileLayout = view.findViewById(R.id.mobileLayout);
        extensionLayout = view.findViewById(R.id.extensionLayout);
        numberLayout = view.findViewById(R.id.numberLayout);
        addToContactsLayout = view.findViewById(R.id.add_to_contacts_layout);
        myRoomLayout = view.findViewById(R.id.my_room_layout);
        emailListView = (ListView) view.findViewById(R.id.email_listview);
        emailLayout = view.findViewById(R.id.email_layout);

        nametxt = (TextView) view.findViewById(R.id.name);
        extension_phonelink = (TextView) view.findViewById(R.id.extension_phoneno_link);
        number_phonelink = (TextView) view.findViewById(R.id.number_phoneno_link);
        mobile_phonelink = (TextView) view.findViewById(R.id.phoneno_link);
        sendSmsMmsButton = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
        mobileBtnVoiceCall = (ImageButton) view.findViewById(R.id.mobile_voice_call);
        mobileBtnVideoCall = (ImageButton) view.findViewById(R.id.mobile_video_call);
        extensionBtnVoiceCall = (ImageButton) view.findViewById(R.id.extension_voice_call);
        extensionBtnVideoCall = (ImageButton) view.findViewById(R.id.extension_video_call);
        numberBtnVoiceCall = (ImageButton) view.findViewById(R.id.number_voice_call);
        numberBtnVideoCall = (ImageButton) view.findViewById(R.id.number_video_call);
        addToContactTextView = (TextView) view.findViewById(R.id.add_to_contact_textview);
        addToContactsButton = (ImageButton) view.findViewById(R.id.addtocontact);
        addToImBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);

        startChatButton = (ImageButton)  view.findViewById(R.id.startchat);
        imIDTextView = (TextView) view.findViewById(R.id.chat_link);
        mainNumberTextView = (TextView) view.findViewById(R.id.number_text);
        myRoomBtnVoiceCall = (ImageButton) view.findViewById(R.id.call_my_room_button);
        myRoomNumberTextView = (TextView) view.findViewById(R.id.my_room_number);

        // Directory info events from this embedded view come back to this fragment.
        userDirectoryInfo = (UserDirectoryInfo) view.findViewById(R.id.user_directory_info_layout);
        userDirectoryInfo.setEventListener(this);
        // Set listeners
        mobileBtnVideoCall.setOnClickListener(this);
        mobileBtnVoiceCall.setOnClickListener(this);
        extensionBtnVoiceCall.setOnClickListener(this);
        extensionBtnVideoCall.setOnClickListener(this);
        numberBtnVoiceCall.setOnClickListener(this);
        numberBtnVideoCall.setOnClickListener(this);
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        addToImBuddiesButton.setOnClickListener(this);
        startChatButton.setOnClickListener(this);
        contactcardlayout.setOnClickListener(this);
        // Must run last: initContactInfoUI reads every field bound above. The room call button
        // gets its listener there, and only when the contact has a bridge id.
        initContactInfoUI(view);

        return view;
    }

    /**
     * Builds conference data from the contact's bridge and room ids and the resolved bridgeNumber.
     * Without a resolved number it dials a SIP URL built by getUVSSIPNumber; otherwise it dials
     * the number RoomBridgeData reports. Both paths use the user's outgoing call option.
     */
    private void handleCallRoom(final ContactInfo contactInfo, final Activity activity) {
        final RoomBridgeData conferenceData = new RoomBridgeData();
        conferenceData.setConfType("UVS");
        conferenceData.setBridgeId(contactInfo.getBridgeId());
        conferenceData.setRoomId(contactInfo.getRoomId());
        conferenceData.setNumber(bridgeNumber);
        final CallHelper helper = new CallHelper(activity);
        final int callOption = CallSettings.getInstance().getOutgoingCallOption();
        if (StringUtils.isEmpty(bridgeNumber)) {
            helper.makeVoiceCallToURL(getUVSSIPNumber(contactInfo.getBridgeId(), contactInfo.getRoomId()), callOption, conferenceData);
        } else {
            helper.makeVoiceCall(conferenceData.getConferenceNumber(), callOption, conferenceData);
        }
    }

    /**
     * Puts the room parameter between the user part and the domain of the bridge id. For example,
     * bridge "bridge1@host" and room "7" give "sip:bridge1;roomid=7@host", and bridge "bridge1"
     * gives "sip:bridge1;roomid=7". An empty bridge id gives "sip:;roomid=7". A null room id is
     * appended as the text "null" by StringBuffer.
     */
    private String getUVSSIPNumber(String bridgeId, String roomId) {
        StringBuffer uvsConferenceNumber = new StringBuffer();
        uvsConferenceNumber.append("sip:");
        if (!TextUtils.isEmpty(bridgeId)) {
            if (bridgeId.contains("@")) {
                uvsConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
            } else {
                uvsConferenceNumber.append(bridgeId);
            }
        }
        uvsConferenceNumber.append(";roomid=");
        uvsConferenceNumber.append(roomId);

        // Appends the '@' and everything after the first '@', so the domain ends up after the room
        // parameter.
        if (!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@")) {
            uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));
        }

        return uvsConferenceNumber.toString();
    }

    private void initToolbar(View view) {
        // Phones only: tablets leave the toolbar hidden and show no back navigation here.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setTitle(R.string.contact_profile);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before going back so it does not stay open over the
                    // previous screen.
                    hideKeyboard();
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Fills the card from contactInfo in three steps. First, the contact kind picks the number
     * label, avatar and add-to-contacts row. Then the name and phone rows are filled, using
     * licence checks for the call buttons. Last come the IM rows, the selection callback and the
     * room row. It can run repeatedly for new contacts, so each branch sets visibility both ways
     * rather than relying on the layout's defaults.
     */
    private void initContactInfoUI(View view) {
        // Hidden by default; only the phonebook branch can show it again.
        emailLayout.setVisibility(View.GONE);
        if (contactInfo.isDirectory()) {
            // Directory contact

            mainNumberTextView.setText(R.string.work_phone);
            addToContactsLayout.setVisibility(View.VISIBLE);
            // Clearing the tag drops the number that a previously shown phonebook contact left on
            // this reused view.
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
        } else if (contactInfo.isLocal()) {
            // Phonebook contact
            final UCPhoneNumber number = contactInfo.getDefaultUCNumber();
            // Set main number
            final int phoneTypeId = NumberTypeMatcher.getType(number);
            // 0 means the matcher found no type string, so the number's own label is shown. Any
            // other value is passed to setText(int) and therefore read as a string resource id.
            if (phoneTypeId == 0) {
                final String label = number.getLabel();
                mainNumberTextView.setText(label);
            } else {
                mainNumberTextView.setText(phoneTypeId);
            }

            // Set the email
            final ArrayList<String> emailList = contactInfo.getEmailAddressList();
            if (emailList != null && !emailList.isEmpty()) {
                emailLayout.setVisibility(View.VISIBLE);
                emailListView.setAdapter(new EmailListAdapter(mContext,
                        emailList,
                        this));
                // Called only with a non-empty list. It sizes the list to the total height of its
                // rows so every email address is shown.
                setListViewHeightBasedOnChildren(emailListView);
            } else {
                emailLayout.setVisibility(View.GONE);
            }
            addToContactsLayout.setVisibility(View.GONE);
            // The number is set as the tag before the avatar is requested, so the view records
            // which contact the image is for.
            directoryIcon.setTag(number.getNumber());
            imageManager.displayImage(number.getNumber(),
                    directoryIcon);
        } else {
            // Unknown contact
            mainNumberTextView.setText(R.string.work_phone);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
        // Only directory and unknown contacts reach this check. If the default number already
        // exists in the phonebook, the button shows "view local contact"; otherwise it offers to
        // add the contact.
        if (addToContactsLayout.getVisibility() == View.VISIBLE) {
            if (PhoneBookUtils.contactExistsInPhonebook(getActivity(), contactInfo.getDefaultNumber()) != null) {
                addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
                addToContactTextView.setText(R.string.btn_view_local_contact);
            } else {
                addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
                addToContactTextView.setText(R.string.btn_search_addcontact);
            }
        }
        // An empty or missing name clears the text, so a previous contact's name does not remain.
        if (TextUtils.isEmpty(contactInfo.getDisplayName())) {
            nametxt.setText("");
        } else {
            nametxt.setText(contactInfo.getDisplayName());
        }

        // Show or hide the layouts, text and buttons depending on
        // whichever
        // phone numbers are available (or not available).
        if (TextUtils.isEmpty(contactInfo.getDefaultNumber())) {
            mobileLayout.setVisibility(View.VISIBLE);
            mobile_phonelink.setText(getString(R.string.no_number));
            sendSmsMmsLayout.setVisibility(View.GONE);
            numberLayout.setVisibility(View.GONE);
            extensionLayout.setVisibility(View.GONE);
            mobileBtnVoiceCall.setVisibility(View.INVISIBLE);
            mobileBtnVideoCall.setVisibility(View.GONE);
        } else {
            // Video buttons need both call permission and a video licence. They are set for all
            // three rows even when a row ends up hidden below.
            if (LicenseManager.getInstance().canCall() && LicenseManager.getInstance().isVideoLicensed()) {
                mobileBtnVideoCall.setVisibility(View.VISIBLE);
                extensionBtnVideoCall.setVisibility(View.VISIBLE);
                numberBtnVideoCall.setVisibility(View.VISIBLE);
            } else {
                mobileBtnVideoCall.setVisibility(View.GONE);
                extensionBtnVideoCall.setVisibility(View.GONE);
                numberBtnVideoCall.setVisibility(View.GONE);
            }

            sendSmsMmsLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(contactInfo.getMobile())) {
                mobileLayout.setVisibility(View.GONE);
            } else {
                mobileLayout.setVisibility(View.VISIBLE);
                mobile_phonelink.setText(contactInfo.getMobile());
                // Without call permission the button becomes INVISIBLE rather than GONE, so the
                // row keeps its layout. The same pattern repeats for every voice button below.
                if (LicenseManager.getInstance().canCall()) {
                    mobileBtnVoiceCall.setVisibility(View.VISIBLE);
                } else {
                    mobileBtnVoiceCall.setVisibility(View.INVISIBLE);
                }
            }

            if (TextUtils.isEmpty(contactInfo.getExtension())) {
                extensionLayout.setVisibility(View.GONE);
            } else {
                extensionLayout.setVisibility(View.VISIBLE);
                extension_phonelink.setText(contactInfo.getExtension());
                if (LicenseManager.getInstance().canCall()) {
                    extensionBtnVoiceCall.setVisibility(View.VISIBLE);
                } else {
                    extensionBtnVoiceCall.setVisibility(View.INVISIBLE);
                }
            }

            // The number row falls back to the phonebook number through getAvailablePhoneNumber.
            // The row's call buttons use the same helper, so they dial the number that is shown.
            if (TextUtils.isEmpty(contactInfo.getNumber())) {
                if (TextUtils.isEmpty(getAvailablePhoneNumber(contactInfo))) {
                    numberLayout.setVisibility(View.GONE);
                } else {
                    numberLayout.setVisibility(View.VISIBLE);
                    number_phonelink.setText(getAvailablePhoneNumber(contactInfo));
                    if (LicenseManager.getInstance().canCall()) {
                        numberBtnVoiceCall.setVisibility(View.VISIBLE);
                    } else {
                        numberBtnVoiceCall.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                numberLayout.setVisibility(View.VISIBLE);
                number_phonelink.setText(contactInfo.getNumber());
                if (LicenseManager.getInstance().canCall()) {
                    numberBtnVoiceCall.setVisibility(View.VISIBLE);
                } else {
                    numberBtnVoiceCall.setVisibility(View.INVISIBLE);
                }
            }
        }

        addToImBuddiesLayout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);
        final RelativeLayout startChatLayout = (RelativeLayout) view.findViewById(R.id.start_chat_layout);
        String impId = contactInfo.getImpId();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // IM rows and directory info are hidden when the IM id is empty, is the literal "Unknown",
        // or XMPP is disabled.
        if (TextUtils.isEmpty(impId) || impId.equals("Unknown") || !app.isXmppEnabled()) {
            addToImBuddiesLayout.setVisibility(View.GONE);
            startChatLayout.setVisibility(View.GONE);
            userDirectoryInfo.setVisibility(View.GONE);
        } else {
            startChatLayout.setVisibility(View.VISIBLE);
            userDirectoryInfo.setVisibility(View.VISIBLE);
            userDirectoryInfo.updateLayout(contactInfo);
            imIDTextView.setText(impId);
            // The add-buddy row is offered only when no XMPP contact with this id exists yet.
            if (app.isXmppEnabled() && app.getXmppContactManager().findContactByXmppUri(impId) == null) {
                addToImBuddiesLayout.setVisibility(View.VISIBLE);
            } else {
                addToImBuddiesLayout.setVisibility(View.GONE);
            }
        }
        // Reports the shown contact to the selection hooks each time the card is filled.
        if (contactInfo != null) {
            onSelectContact(contactInfo);
        }
        // The room row stays hidden until a bridge lookup succeeds. Each call with a bridge id
        // starts a new lookup; results for a contact that has since been replaced are dropped in
        // onPostExecute.
        myRoomLayout.setVisibility(View.GONE);
        if (!StringUtils.isEmpty(contactInfo.getBridgeId())) {
            myRoomBtnVoiceCall.setOnClickListener(this);
            new BridgeIdLookupTask(contactInfo).execute();
        }
    }

    @Override
    public void onClick(View view) {
        // A new CallHelper and a fresh outgoing call option are taken on every click, so a
        // settings change applies immediately.
        CallHelper helper = new CallHelper(getActivity());
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        if (view == mobileBtnVoiceCall) {
            helper.makeVoiceCall(contactInfo.getMobile(), callOption);
        } else if (view == extensionBtnVoiceCall) {
            helper.makeVoiceCall(contactInfo.getExtension(), callOption);
        } else if (view == numberBtnVoiceCall) {
            // Dials the same number the number row displays, including the phonebook fallback.
            helper.makeVoiceCall(getAvailablePhoneNumber(contactInfo), callOption);
        } else if (view == mobileBtnVideoCall) {
            helper.makeVideoCall(contactInfo.getMobile());
        } else if (view == extensionBtnVideoCall) {
            helper.makeVideoCall(contactInfo.getExtension());
        } else if (view == numberBtnVideoCall) {
            helper.makeVideoCall(getAvailablePhoneNumber(contactInfo));
        } else if (view == sendSmsMmsButton) {
            // Collects number, extension and mobile in that order, skipping empty ones. For a
            // phonebook contact, getAvailablePhoneNumber returns the number itself when it is set,
            // so that number is added a second time.
            final ArrayList<String> numbers = new ArrayList<String>();
            if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                numbers.add(contactInfo.getNumber());
            }
            if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                numbers.add(contactInfo.getExtension());
            }

            if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                numbers.add(contactInfo.getMobile());
            }
            if (contactInfo.isLocal()) {
                final String phone = getAvailablePhoneNumber(contactInfo);
                if (!TextUtils.isEmpty(phone)) {
                    numbers.add(phone);
                }
            }

            ContextUtils.sendSmsMms(getActivity(), numbers, contactInfo.getDisplayName());

        } else if (view == addToContactsButton) {
            // Uses the default number, the name and a single email address, whichever label the
            // button currently shows.
            PhoneBookUtils.addToNativePhonebook(getActivity(), contactInfo.getDefaultNumber(),
                                                contactInfo.getDisplayName(),
                                                contactInfo.getEmailAddress());
        } else if (view == addToImBuddiesButton) {
            final String imID = contactInfo.getImpId();
            AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(imID);
            // An existing XMPP contact stops the add and shows a toast instead.
            if (contact != null) {
                String msg;
                // If formatting the id into the message throws, the unformatted message is shown
                // instead.
                try {
                    msg = getString(R.string.search_exists, imID);
                } catch (final Exception e) {
                    msg = getString(R.string.search_exists);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                .show();
            } else {
                final String uri;
                if ((ClientCommonApplication.getInstance().isXmppEnabled())) {
                    // An id counts as a full URI only when '@' appears after position 0. A bare id
                    // gets a domain: the part after '@' in the user's own XMPP user name, or else
                    // the configured XMPP domain. For example, own name "me@corp" and id "alice"
                    // format R.string.uri with "alice" and "corp".
                    if (imID.indexOf('@') > 0) {
                        uri = imID;
                    } else {
                        final String userName = ClientCommonApplication
                                .getInstance()
                                .getUCConfiguration()
                                .getXmppUserName();
                        String xmppDomain = ClientCommonApplication
                                .getInstance()
                                .getUCConfiguration()
                                .getXmppDomain();
                        if (!TextUtils.isEmpty(userName)
                            && userName.indexOf('@') > -1) {
                            xmppDomain = userName.substring(userName
                                    .indexOf('@') + 1);
                        }
                        uri = this.getString(R.string.uri, imID, xmppDomain);
                    }
                    UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
                    String username = config.getXmppUserName();
                    // The user cannot add themselves: the built URI is compared case-insensitively
                    // with their own XMPP user name.
                    if (!uri.equalsIgnoreCase(username)) {
                        // The add runs only if the address book can be uploaded; otherwise a
                        // background toast reports the schema error.
                        if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
                            this.contactTask = new ContactTask(getActivity(), uri, this.contactInfo.getDisplayName());
                            this.contactTask.setOnContactAddSuccessListener(this);
                            this.contactTask.execute();
                        } else {
                            BackgroundToast.show(ClientCommonApplication.getInstance(),
                                    ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
                        }
                    } else {
                        Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Without XMPP the id is compared in SIP form, and both sides are normalised
                    // by the same rules before the self-check.
                    uri = this.getSipUri(imID);
                    final String sipUri = this.getOwnSipUri();
                    if (!uri.equalsIgnoreCase(sipUri)) {
                        if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
                            this.contactTask = new ContactTask(getActivity(), uri, this.contactInfo.getDisplayName());
                            this.contactTask.setOnContactAddSuccessListener(this);
                            this.contactTask.execute();
                        } else {
                            BackgroundToast.show(ClientCommonApplication.getInstance(),
                                    ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
                        }
                    } else {
                        Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (view == startChatButton) {
            // Builds the chat URI with the same domain rules as the add-buddy branch. A
            // participant contact is created when none is known, and the chat is handed to the
            // activity. Nothing happens if no chat is returned or the activity does not implement
            // ChatManagementListener.
            final String impId = contactInfo.getImpId();
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            final String uri;
            if (impId.indexOf('@') > 0) {
                uri = impId;
            } else {
                final String userName = ClientCommonApplication.getInstance()
                                                               .getUCConfiguration()
                                                               .getXmppUserName();
                String xmppDomain = ClientCommonApplication.getInstance()
                                                           .getUCConfiguration()
                                                           .getXmppDomain();
                if (!TextUtils.isEmpty(userName) && userName.indexOf('@') > -1) {
                    xmppDomain = userName.substring(userName.indexOf('@') + 1);
                }
                uri = this.getString(R.string.uri, impId, xmppDomain);
            }
            XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(uri);
            if (contact == null) {
                contact = app.getXmppContactManager().createContactFromParticipant(uri);
            }
            final ChatBean chatBean = MockMSRPChatManager.getInstance()
                                                         .retrieveContactChat(contact, null);
            if (chatBean != null) {
                Activity activity = getActivity();
                if ((activity instanceof ChatManagementListener)) {
                    ((ChatManagementListener) activity).initiateChat(chatBean);
                }
            }
        } else if (view == myRoomBtnVoiceCall) {
            // Only reachable once initContactInfoUI has attached this listener for a contact with
            // a bridge id.
            handleCallRoom(contactInfo, getActivity());
        }
    }

    /**
     * Returns "" for a null contact, then the contact's own number, then the phonebook number,
     * then "". It is shared by the number row display, its call buttons and SMS, so all three
     * agree.
     */
    private String getAvailablePhoneNumber(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return "";
        }
        return StringUtils.isEmpty(contactInfo.getNumber()) ? (contactInfo.getLocalNumber() == null ? "" : contactInfo.getLocalNumber().getNumber())
                : contactInfo.getNumber();
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog of the last add-buddy task before the fragment goes away.
        if (this.contactTask != null) {
            this.contactTask.dismissDialog();
        }
        super.onDestroy();
    }

    /**
     * Adds "sip:" and the configured domain when missing. For example, "alice" with domain "d"
     * becomes "sip:alice@d". Both checks look anywhere in the string, not only at its start.
     */
    private String getSipUri(String messagingId) {
        String sipUri = messagingId;

        // Add sip: if it's not present
        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }

        // Add domain if it's not present
        if (!sipUri.contains("@")) {
            sipUri = sipUri + "@"
                    + ClientCommonApplication.getInstance()
                    .getUCConfiguration().getDomain();
        }
        return sipUri;
    }

    /**
     * Normalises the user's own SIP user name with the same rules as getSipUri, so the
     * self-comparison in onClick compares like with like.
     */
    private String getOwnSipUri() {
        String ownSipUri = ClientCommonApplication.getInstance()
                                                  .getUCConfiguration()
                                                  .getSipUserName();

        // Add sip: if it's not present
        if (!ownSipUri.contains("sip:")) {
            ownSipUri = "sip:" + ownSipUri;
        }

        // Add domain if it's not present
        if (!ownSipUri.contains("@")) {
            ownSipUri = ownSipUri + "@"
                        + ClientCommonApplication.getInstance()
                        .getUCConfiguration().getDomain();
        }
        return ownSipUri;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login check is repeated on resume, because the session can end while the fragment is
        // in the background.
        if (!ClientCommonApplication.getInstance()
                                    .isLoggedIn()) {
            getActivity().finish();
        } else {
            hideKeyboard();
        }
    }

    /**
     * Only stores the contact. Once the view exists, updateContactInfo must be used to redraw the
     * card.
     */
    public void setContactInfo(final ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the fragment clears the selection; showing it again reselects the current
        // contact.
        if (hidden) {
            onRemoveContactSelection();
        } else if (contactInfo != null) {
            onSelectContact(contactInfo);
        }
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    @Override
    public void updateToolbar() {
        // Does nothing when the fragment is not attached to an activity.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onContactSuccessfullyAdded() {
        // The add task can finish after the fragment has left its activity, so the row is hidden
        // only while the fragment is still attached.
        if (getActivity() != null && !isDetached()) {
            if (addToImBuddiesLayout != null) {
                addToImBuddiesLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onEmailButtonClicked(String email) {
        // Opens an email intent for the tapped address, with an empty second argument.
        this.startActivity(IntentUtils.getEmailIntent(email, ""));
    }

    /**
     * Sums the measured heights of all rows plus one divider between each pair of rows. For
     * example, 3 rows of 40 px with 2 px dividers give 3×40 + 2×2 = 124. The returned row view is
     * passed back as convertView, so the adapter can reuse it. Does nothing when the list has no
     * adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Resolves the bridge id of the contact it was created with. The result is shown only if that
     * contact is still the one on screen.
     */
    class BridgeIdLookupTask extends AsyncTask<Void, Void, ContactInfo> {
        private ContactInfo contactInfoForSearch;

        public BridgeIdLookupTask(ContactInfo contactInfo) {
            this.contactInfoForSearch = contactInfo;
        }

        @Override
        protected ContactInfo doInBackground(Void... params) {
            ContactInfo bridgeContactInfo = null;
            try {
                bridgeContactInfo = ClientCommonApplication.getInstance()
                                                           .getXsiRequestManager()
                                                           .getCachedBridgeNumber(contactInfoForSearch.getBridgeId());
            } catch (XsiException e) {
                Log.e(TAG, "XsiException in BridgeIdLookupTask", e);
            }
            return bridgeContactInfo;
        }

        @Override
        protected void onPostExecute(ContactInfo bridgeContactInfo) {
            super.onPostExecute(bridgeContactInfo);
            /*
             * Make sure we are still interested in showing the results
             * of this task
             */
            if (this.contactInfoForSearch == contactInfo) {
                // The first line starts as the bridge id. A found bridge's number is preferred,
                // then its extension, and that value becomes bridgeNumber. If the found bridge has
                // neither, the full bridge id becomes bridgeNumber.
                String firstLine = contactInfoForSearch.getBridgeId();
                if (bridgeContactInfo != null) {
                    if (!StringUtils.isEmpty(bridgeContactInfo.getNumber())) {
                        firstLine = bridgeContactInfo.getNumber();
                    } else if (!StringUtils.isEmpty(bridgeContactInfo.getExtension())) {
                        firstLine = bridgeContactInfo.getExtension();
                    }
                    bridgeNumber = firstLine;
                } else {
                    // Nothing found: bridgeNumber is cleared, so the room call uses the SIP URL.
                    // Only the part of the bridge id before '@' is shown, e.g. bridge "b1@host"
                    // with room "7" shows "b1;7".
                    bridgeNumber = "";
                    if (firstLine.contains("@")) {
                        firstLine = firstLine.substring(0, firstLine.indexOf('@'));
                    }
                }
                myRoomNumberTextView.setText(String.format("%s;%s",
                                                            firstLine,
                                                           contactInfoForSearch.getRoomId()));
                myRoomLayout.setVisibility(View.VISIBLE);
                // The room row is shown, but its call button follows the call permission and turns
                // INVISIBLE without it.
                if (LicenseManager.getInstance().canCall()) {
                    myRoomBtnVoiceCall.setVisibility(View.VISIBLE);
                } else {
                    myRoomBtnVoiceCall.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
