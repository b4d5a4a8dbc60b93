/*
 * Lets the user pick a target number during a call and then start a new call, transfer the call,
 * or add the number to a conference. Other screens use the static chooseNumber* methods. These
 * resolve a number from a contact, call log entry, directory entry or dial pad, sometimes through
 * a chooser dialog, and pass it to onContactNumberChosen, which picks the action from the mode.
 * The fragment instance holds at most one selected source plus choosenNumber. On tablets it draws
 * a contact card whose accept buttons feed the same static actions; on phones it hides all of its
 * views. The static number-chooser and transfer dialogs share one static dialog field, so each
 * opens only after the previous one is dismissed.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class IncallContactChooserFragment extends BaseFragment implements OnContactChangedEventListener {

    private static final String TAG = Log.getTagUI(IncallContactChooserFragment.class);
    /**
     * Command ids for the transfer-type dialog items; the item click handler switches on these
     * same values.
     */
    static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
    static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;
    /**
     * Shared by every instance and by the static helpers; showNumberChooserDialog and
     * showTransferTypeDialog store their dialog here, but showNewCallDialog keeps its own local
     * dialog that dismissDialog cannot reach.
     */
    private static ThemedAlertDialog dialog;

    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Number the accept buttons act on; the click listeners treat null or empty as "nothing
     * selected" and show a toast instead of acting.
     */
    private String choosenNumber;
    /**
     * When non-empty, updateViews shows the dialed-number view in preference to any contact card.
     */
    private String dialpadNumber;

    /**
     * Only one of these three sources is expected to be set; every updateContact/updateNumber call
     * clears all of them first through cleanFragmentData.
     */
    private ExtendedContact contact;
    private ContactInfo contactInfo;
    private CallLogInfo callLogInfo;

    private TextView titleModeView;
    private TextView selectionTextView;
    private TextView dialedNumberView;
    private ScrollView contactCardView;
    private LinearLayout defaultView;
    private TextView firstAcceptButton;
    private TextView secondAcceptButton;
    private TextView cancelButton;

    private ImageView avatar;
    private ImageView imgstatus;
    private TextView textstatus;

    private TextView displayName;
    private TextView freeText;
    private TextView locationText;

    private TextView workNumber;
    private TextView homeNumber;
    private TextView mobileNumber;
    private TextView extensionNumber;
    private TextView callLogPhone;

    private RelativeLayout confPhoneLayout;
    private LinearLayout workPhoneLayout;
    private LinearLayout homePhoneLayout;
    private LinearLayout mobilePhoneLayout;
    private LinearLayout extensionPhoneLayout;
    private RelativeLayout callLogPhoneLayout;

    private LinearLayout workPhoneCheck;
    private LinearLayout homePhoneCheck;
    private LinearLayout moiblePhoneCheck;
    private LinearLayout extensionPhoneCheck;

    private ChooserMode mode;

    /**
     * Rebuilt each time showContactCardUI runs; the select* methods read their numbers from it, so
     * they must not run before a card has been shown.
     */
    private ContactUIDetails selectedContactDetails;

    /**
     * Each factory only stores the mode and source. choosenNumber is left unset here and is filled
     * later by the contact-card preselection or by the update methods.
     */
    public static IncallContactChooserFragment newInstance(ChooserMode mode) {
        IncallContactChooserFragment result = new IncallContactChooserFragment();
        result.mode = mode;
        return result;
    }

    /**
     * A contact that is not an ExtendedContact is dropped, so the fragment falls through to the
     * default "select" view.
     */
    public static IncallContactChooserFragment newInstance(ChooserMode mode, AbstractContact contact) {
        IncallContactChooserFragment result = new IncallContactChooserFragment();
        result.mode = mode;
        if (contact instanceof ExtendedContact) {
            result.contact = (ExtendedContact) contact;
        }
        return result;
    }

    public static IncallContactChooserFragment newInstance(ChooserMode mode, CallLogInfo contact) {
        IncallContactChooserFragment result = new IncallContactChooserFragment();
        result.mode = mode;
        result.callLogInfo = contact;
        return result;
    }

    public static IncallContactChooserFragment newInstance(ChooserMode mode, ContactInfo contact) {
        IncallContactChooserFragment result = new IncallContactChooserFragment();
        result.mode = mode;
        result.contactInfo = contact;
        return result;
    }

    public static IncallContactChooserFragment newInstance(ChooserMode mode, String newNumber) {
        IncallContactChooserFragment result = new IncallContactChooserFragment();
        result.mode = mode;
        result.dialpadNumber = newNumber;
        return result;
    }

    /**
     * Switching the mode drops the current selection because a number chosen for one action is not
     * kept for another. The views are then redrawn for the device type.
     */
    public void updateMode(ChooserMode mode) {
        this.mode = mode;
        cleanFragmentData();
        updateUI();
    }

    /**
     * Clearing first means a non-extended contact leaves the fragment empty. The priority number
     * seeded here is replaced when updateViews reaches preselectDefaultNumber through the contact
     * card.
     */
    public void updateContact(AbstractContact contact) {
        cleanFragmentData();
        if (contact instanceof ExtendedContact) {
            this.contact = (ExtendedContact) contact;
            choosenNumber = this.contact.getPriorityNumber();
        }
        updateViews();
    }

    /**
     * The call-log card has no selectable rows, so the enhanced number set here stays the chosen
     * number.
     */
    public void updateContact(CallLogInfo contact) {
        cleanFragmentData();
        choosenNumber = contact.getEnhancedNumber();
        callLogInfo = contact;
        updateViews();
    }

    public void updateContact(ContactInfo contact) {
        cleanFragmentData();
        choosenNumber = contact.getDefaultNumber();
        contactInfo = contact;
        updateViews();
    }

    /**
     * Both fields are set: dialpadNumber makes updateViews show the dial-pad view, and
     * choosenNumber is what the accept buttons send.
     */
    public void updateNumber(String newNumber) {
        cleanFragmentData();
        choosenNumber = newNumber;
        dialpadNumber = newNumber;
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleModeView = (TextView) view.findViewById(R.id.title_mode);
        selectionTextView = (TextView) view.findViewById(R.id.selection_text);
        defaultView = (LinearLayout) view.findViewById(R.id.default_view);
        contactCardView = (ScrollView) view.findViewById(R.id.contact_card);
        dialedNumberView = (TextView) view.findViewById(R.id.dialed_number);
        firstAcceptButton = (TextView) view.findViewById(R.id.first_accept_button);
        secondAcceptButton = (TextView) view.findViewById(R.id.second_accept_button);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        displayName = (TextView) view.findViewById(R.id.name_view);
        imgstatus = (ImageView) view.findViewById(R.id.pre_icon);
        textstatus = (TextView) view.findViewById(R.id.pre_status);
        freeText = (TextView) view.findViewById(R.id.free_text);
        locationText = (TextView) view.findViewById(R.id.location_text);
        confPhoneLayout = (RelativeLayout) view.findViewById(R.id.conf_layout);
        confPhoneLayout.setVisibility(View.GONE);
        workPhoneLayout = (LinearLayout) view.findViewById(R.id.work_phone_layout);
        workPhoneLayout.setOnClickListener(onNumberSelectedListener);
        homePhoneLayout = (LinearLayout) view.findViewById(R.id.home_phone_layout);
        homePhoneLayout.setOnClickListener(onNumberSelectedListener);
        mobilePhoneLayout = (LinearLayout) view.findViewById(R.id.mobile_phone_layout);
        mobilePhoneLayout.setOnClickListener(onNumberSelectedListener);
        extensionPhoneLayout = (LinearLayout) view.findViewById(R.id.ext_phone_layout);
        extensionPhoneLayout.setOnClickListener(onNumberSelectedListener);

        callLogPhoneLayout = (RelativeLayout) view.findViewById(R.id.phone_layout);
        workPhoneCheck = (LinearLayout) view.findViewById(R.id.work_check_layout);
        homePhoneCheck = (LinearLayout) view.findViewById(R.id.home_check_layout);
        moiblePhoneCheck = (LinearLayout) view.findViewById(R.id.mobile_check_layout);
        extensionPhoneCheck = (LinearLayout) view.findViewById(R.id.ext_check_layout);

        workNumber = (TextView) view.findViewById(R.id.work_phone);
        homeNumber = (TextView) view.findViewById(R.id.home_phone);
        mobileNumber = (TextView) view.findViewById(R.id.mobile_phone);
        extensionNumber = (TextView) view.findViewById(R.id.extension_phone);

        callLogPhone = (TextView) view.findViewById(R.id.call_log_phone);

        app.getXmppContactManager().addContactChangedEventListener(this);

        updateUI();

        // The drawer stays disabled while the chooser is visible; onHiddenChanged re-enables it
        // when the fragment is hidden.
        if (getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            ma.disableDrawer();
        }
    }

    /**
     * Hides only the check marks; choosenNumber is left as it was, so callers must follow with a
     * select* method or set the number themselves.
     */
    private void clearSelectedNumber() {
        workPhoneCheck.setVisibility(View.GONE);
        homePhoneCheck.setVisibility(View.GONE);
        moiblePhoneCheck.setVisibility(View.GONE);
        extensionPhoneCheck.setVisibility(View.GONE);
    }

    /**
     * For an ExtendedContact with exactly one number, that number is used directly. With several
     * numbers, a chooser dialog opens and the method returns; its click handler continues the
     * flow. With none, number stays null and the "no phone number" toast is shown. Other contact
     * types use their SIP URI and name.
     */
    public static void chooseNumberForContactInfo(final Activity activity, final ChooserMode mode, AbstractContact contact) {
        String number = null;
        String name;
        if (contact instanceof ExtendedContact) {
            ExtendedContact extContact = (ExtendedContact) contact;
            ArrayList<Communication> numbers = extContact.getAllNumbers();
            name = extContact.getDisplayName();
            if (numbers.size() == 1) {
                number = numbers.get(0).getNumberToBeDialed();
            } else if (numbers.size() > 1) {
                showNumberChooserDialog(activity, mode, numbers, name);
                return;
            }
        } else {
            number = contact.getSipUri();
            name = contact.getName();
        }
        if (!TextUtils.isEmpty(number)) {
            onContactNumberChosen(activity, mode, number, name);
        } else {
            BackgroundToast.show(activity, activity.getString(R.string.nophonenumber));
        }
    }

    /**
     * Uses the entry's enhanced number and name; an empty number shows a toast and starts no
     * action.
     */
    public static void chooseNumberForContactInfo(final Activity activity, final ChooserMode mode, CallLogInfo callLogInfo) {
        String number = callLogInfo.getEnhancedNumber();

        if (!TextUtils.isEmpty(number)) {
            onContactNumberChosen(activity, mode, number, callLogInfo.getEnhancedName());
        } else {
            BackgroundToast.show(activity, activity.getString(R.string.call_log_has_no_number));
        }
    }

    /**
     * Same flow as the call-log variant but with the directory entry's default number and display
     * name.
     */
    public static void chooseNumberForContactInfo(final Activity activity, final ChooserMode mode, ContactInfo contactInfo) {
        String number = contactInfo.getDefaultNumber();

        if (!TextUtils.isEmpty(number)) {
            onContactNumberChosen(activity, mode, number, contactInfo.getDisplayName());
        } else {
            BackgroundToast.show(activity, activity.getString(R.string.call_log_has_no_number));
        }
    }

    /**
     * The dialed number also stands in for the name, which appears in the transfer dialog texts.
     */
    public static void chooseNumberFromDialpad(final Activity activity, final ChooserMode mode, String number) {
        if (TextUtils.isEmpty(number)) {
            BackgroundToast.show(activity, activity.getString(R.string.numberremind));
        } else {
            onContactNumberChosen(activity, mode, number, number);
        }
    }

    /**
     * Also clears the field, so a second call is a no-op and the next dialog starts from null.
     */
    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Each dialog row shows one dialable number, and the clicked row's text is used as the number
     * itself. Any earlier dialog is dismissed before the new one is stored in the shared field.
     */
    @SuppressWarnings("deprecation")
    private static void showNumberChooserDialog(final Activity activity, final ChooserMode mode,
                                                ArrayList<Communication> numbers, final String contactName) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        for (Communication number : numbers) {
            items.add(new DialogListItem(number.getNumberToBeDialed()));
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.listview_background));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
        menuBuilder.setTitle(contactName)
                .setContentView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        dismissDialog();
        dialog = menuBuilder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismiss before acting: onContactNumberChosen may open the transfer dialog into
                // the same static field, and dismissing afterwards would close that new dialog
                // instead.
                dismissDialog();

                String number = adapter.getItem(position).getText().toString();
                onContactNumberChosen(activity, mode, number, contactName);
            }
        });
        dialog.show();
    }

    /**
     * Routes by request type: 1 opens the voice/video dialog, 2 transfers, and 3 adds to a
     * conference. Any other value does nothing. Call type 2 uses the call-controller business
     * logic and call type 1 uses the XSI call manager.
     */
    private static void onContactNumberChosen(final Activity activity, final ChooserMode mode, String choosenNumber, String name) {

        if (TextUtils.isEmpty(choosenNumber)) {
            BackgroundToast.show(activity, activity.getString(R.string.selection_text));
        } else {
            switch (mode.getRequestType()) {
                case 1:
                    showNewCallDialog(activity, mode, choosenNumber);
                    break;
                case 2:
                    // Stays false for any call type other than 1 or 2, which then behaves as if no
                    // call is in the background.
                    boolean hasBackgroundCalls = false;
                    if (mode.getCallType() == 2) {
                        hasBackgroundCalls = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasBackgroundCalls();
                    } else if (mode.getCallType() == 1) {
                        hasBackgroundCalls = ClientCommonApplication.getInstance().getXsiCallManager().hasBackgroundCall();
                    }

                    UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
                    boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
                    boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

                    // Example with blind=true, talkFirst=true and no background call: both halves
                    // of the first test are false, and so is the second test, so the type dialog
                    // offers both options. With a background call and blind enabled, the transfer
                    // is direct. With talk-first only and a background call, no action is taken.
                    if ((hasBackgroundCalls && isBlindTransferEnabled)
                            || (isBlindTransferEnabled && !isTalkFirstTransferEnabled)) {
                        transferDirect(activity, mode, choosenNumber);
                    } else if (!isBlindTransferEnabled && isTalkFirstTransferEnabled) {
                        if (!hasBackgroundCalls) {
                            transferTalkFirst(activity, mode, choosenNumber);
                        }
                    } else {
                        showTransferTypeDialog(activity, mode, choosenNumber, name, hasBackgroundCalls);
                    }
                    break;
                case 3:
                    conference(activity, mode, choosenNumber);
                    break;
            }
        }
    }

    /**
     * Call type 2 adds the participant in the background; call type 1 places a separate XSI call.
     * In both cases the passed activity then goes back.
     */
    private static void conference(final Activity activity, ChooserMode mode, String choosenNumber) {
        if (mode.getCallType() == 2) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startAddParticipantOnBackground(choosenNumber);
        } else if (mode.getCallType() == 1) {
            newXsiCall(activity, choosenNumber);
        }

        activity.onBackPressed();
    }

    /** A call beside the XSI calls: through XSI under call control, else a call of the phone's own. */
    private static void newXsiCall(final Activity activity, String choosenNumber) {
        // Only the XSI path gets the number with SIP URI parts and separators stripped; the
        // phone's own call is handed the number as chosen.
        String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(choosenNumber));
        if (ClientCommonApplication.getInstance().getXsiCallManager().isCallControlEnabled()) {
            ClientCommonApplication.getInstance().getXsiCallManager().startNewCall(cleanNumber);
        } else {
            CallHelper helper = new CallHelper(activity);
            helper.makeVoiceCall(choosenNumber, 4);
        }
    }

    /**
     * The number is cleaned for XSI only; the call-controller path gets it unchanged. Afterwards
     * the activity goes back.
     */
    private static void transferDirect(final Activity activity, ChooserMode mode, String choosenNumber) {
        if (mode.getCallType() == 2) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startDirectTransfer(choosenNumber);
        } else if (mode.getCallType() == 1) {
            String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(choosenNumber));
            ClientCommonApplication.getInstance().getXsiCallManager().startDirectTransfer(cleanNumber);
        }
        activity.onBackPressed();
    }

    /**
     * For call type 1, a talk-first transfer is just a new XSI call to the target, left for the
     * user to complete.
     */
    private static void transferTalkFirst(final Activity activity, ChooserMode mode, String choosenNumber) {
        if (mode.getCallType() == 2) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startTransferTalkFirstOnBackground(choosenNumber);
        } else if (mode.getCallType() == 1) {
            newXsiCall(activity, choosenNumber);
        }
        activity.onBackPressed();
    }

    /**
     * A call-controller voice call is placed only when no call is in the background; the activity
     * goes back even when nothing was dialed.
     */
    private static void newVoiceCall(final Activity activity, ChooserMode mode, String choosenNumber) {
        if (mode.getCallType() == 2) {
            if (!ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasBackgroundCalls()) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVoiceCall(choosenNumber, CallSettings.getInstance().getOutgoingCallOption());
            }
        } else if (mode.getCallType() == 1) {
            newXsiCall(activity, choosenNumber);
        }

        activity.onBackPressed();
    }

    /**
     * A video call is started only for call type 2 and only without background calls; the activity
     * goes back in every case.
     */
    private static void newVideoCall(final Activity activity, ChooserMode mode, String choosenNumber) {
        if (mode.getCallType() == 2) {
            if (!ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasBackgroundCalls()) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVideoCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {

        }

        activity.onBackPressed();
    }

    /**
     * Voice is always offered and video only with a video license. The dialog is local, so
     * dismissDialog does not affect it, and it is closed by its own click handler.
     */
    private static void showNewCallDialog(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

        items.add(new DialogListItem(activity.getString(R.string.contextmenu_voicecall), 1000));

        if (LicenseManager.getInstance().isVideoLicensed()) {
            items.add(new DialogListItem(activity.getString(R.string.contextmenu_videocall), 1012, true));
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.listview_background));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        final ThemedAlertDialog dialog = builder.build();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The action runs before dismiss, so the action's onBackPressed fires while this
                // dialog is still showing.
                int action = adapter.getItem(position).getCommand();
                switch (action) {
                    case 1000:
                        newVoiceCall(activity, mode, choosenNumber);
                        break;
                    case 1012:
                        newVideoCall(activity, mode, choosenNumber);
                        break;
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * If formatting the label with the name throws, the label is built again without the name
     * argument.
     */
    @SuppressWarnings("deprecation")
    private static void showTransferTypeDialog(final Activity activity, final ChooserMode mode, final String choosenNumber,
                                               final String name, boolean hasBackgroundCalls) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        final boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
        final boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

        String unatendedTransferText;
        try {
            unatendedTransferText = activity.getString(R.string.transfer_to_user, name);
        } catch (Exception e) {
            unatendedTransferText = activity.getString(R.string.transfer_to_user);
        }
        String transferTalkFirstText;
        try {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first, name);
        } catch (Exception e) {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first);
        }

        // With a background call only a blind transfer is offered. onContactNumberChosen reaches
        // this return when both transfer types are disabled, and no dialog is shown.
        if (hasBackgroundCalls) {
            if (!isBlindTransferEnabled) {
                return;
            }

            items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
        } else {
            if (isTalkFirstTransferEnabled) {
                items.add(new DialogListItem(transferTalkFirstText, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            }
            if (isBlindTransferEnabled) {
                items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.listview_background));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.transfer)
                .setContentView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        // Closes any number chooser still open before replacing the shared dialog field.
        dismissDialog();
        dialog = builder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int action = adapter.getItem(position).getCommand();
                switch (action) {
                    case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                        transferTalkFirst(activity, mode, choosenNumber);
                        break;
                    case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                        transferDirect(activity, mode, choosenNumber);
                        break;
                }
                dismissDialog();
            }
        });

        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onViewCreated, so the contact manager stops calling back
        // into a destroyed fragment.
        app.getXmppContactManager().removeContactChangedEventListener(this);
        super.onDestroy();
    }

    /**
     * Tablets get the title, buttons and content views. Phones hide all of them, so the fragment
     * shows no content on a phone.
     */
    private void updateUI() {
        if (ClientCommonApplication.getInstance().isTablet()) {
            updateUiOnTablet();
        } else {
            updateUiOnPhone();
        }
    }

    private void updateUiOnTablet() {
        updateTitleAndButtons();
        updateViews();
    }

    private void updateUiOnPhone() {
        getView().setBackgroundColor(android.R.color.transparent);

        // hide elements
        titleModeView.setVisibility(View.GONE);
        selectionTextView.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        dialedNumberView.setVisibility(View.GONE);
        contactCardView.setVisibility(View.GONE);
        firstAcceptButton.setVisibility(View.GONE);
        secondAcceptButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Applies the same transfer decision as onContactNumberChosen to the buttons. A blind transfer
     * goes on the first button, and when both kinds apply, talk-first goes on the second. With
     * talk-first only and a background call, the buttons are left as they were.
     */
    private void updateTitleAndButtons() {
        int titleId = -1;

        switch (mode.getRequestType()) {
            case 1:
                titleId = R.string.new_call;
                firstAcceptButton.setText(R.string.contextmenu_voicecall);
                firstAcceptButton.setOnClickListener(newVoiceCallListener);
                if (LicenseManager.getInstance().isVideoLicensed()) {
                    secondAcceptButton.setText(R.string.contextmenu_videocall);
                    secondAcceptButton.setVisibility(View.VISIBLE);
                    secondAcceptButton.setOnClickListener(newVideoCallListener);
                } else {
                    secondAcceptButton.setVisibility(View.GONE);
                }
                break;
            case 2:
                titleId = R.string.transfer_mode;
                boolean hasBackgroundCalls = false;
                if (mode.getCallType() == 2) {
                    hasBackgroundCalls = app.getCallControllerBusinessLogic().hasBackgroundCalls();
                } else if (mode.getCallType() == 1) {
                    hasBackgroundCalls = app.getXsiCallManager().hasBackgroundCall();
                }
                UCConfiguration ucConfiguration = app.getUCConfiguration();
                boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
                boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();
                // Same test as in onContactNumberChosen, so the buttons offer exactly the action
                // the static path would take.
                if ((hasBackgroundCalls && isBlindTransferEnabled)
                        || (isBlindTransferEnabled && !isTalkFirstTransferEnabled)) {
                    firstAcceptButton.setText(R.string.transfer);
                    firstAcceptButton.setOnClickListener(transferDirectListener);
                    secondAcceptButton.setVisibility(View.GONE);
                } else if (!isBlindTransferEnabled && isTalkFirstTransferEnabled) {
                    if (!hasBackgroundCalls) {
                        firstAcceptButton.setText(R.string.transfer_call_first);
                        firstAcceptButton.setOnClickListener(transferTalkFirstListener);
                        secondAcceptButton.setVisibility(View.GONE);
                    }
                } else {
                    // Reached when both transfer kinds are enabled without a background call, or
                    // when both are disabled; both buttons are shown either way.
                    firstAcceptButton.setText(R.string.transfer);
                    firstAcceptButton.setOnClickListener(transferDirectListener);
                    secondAcceptButton.setVisibility(View.VISIBLE);
                    secondAcceptButton.setText(R.string.transfer_call_first);
                    secondAcceptButton.setOnClickListener(transferTalkFirstListener);
                }
                break;
            case 3:
                titleId = R.string.conference_mode;
                firstAcceptButton.setText(R.string.btn_call_add_to_conference);
                firstAcceptButton.setOnClickListener(addToConferenceListener);
                secondAcceptButton.setVisibility(View.GONE);
                break;
        }

        titleModeView.setText(titleId);
    }

    /**
     * Precedence: a dial-pad number wins, then any contact source, otherwise the prompt view.
     */
    private void updateViews() {
        if (!TextUtils.isEmpty(dialpadNumber)) {
            showDialANumberUI();
        } else if (contact != null || contactInfo != null || callLogInfo != null) {
            showContactCardUI();
        } else {
            showDefaultUI();
        }
    }

    private void showDefaultUI() {
        selectionTextView.setText(R.string.selection_text);
        dialedNumberView.setVisibility(View.GONE);
        contactCardView.setVisibility(View.GONE);
        defaultView.setVisibility(View.VISIBLE);
    }

    private void showDialANumberUI() {
        selectionTextView.setText(R.string.dial_number);
        dialedNumberView.setVisibility(View.VISIBLE);
        dialedNumberView.setText(dialpadNumber);
        contactCardView.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
    }

    /**
     * All detail rows are hidden first; each source then reveals only its own rows. This prevents
     * rows from an earlier contact staying visible.
     */
    private void showContactCardUI() {
        selectionTextView.setText(R.string.selection_number);
        contactCardView.setVisibility(View.VISIBLE);
        dialedNumberView.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        hideAllContactDetailViews();
        if (contact != null) {
            selectedContactDetails = new ContactUIDetails(ClientCommonApplication.getInstance().getApplicationContext(), contact);
            updateContactCardVisibility();
            populateContactCardDetails();
        } else if (contactInfo != null) {
            selectedContactDetails = new ContactUIDetails(contactInfo);
            updateDirectoryContactVisibility();
            populateDirectoryContactDetails();
        } else if (callLogInfo != null) {
            selectedContactDetails = new ContactUIDetails(callLogInfo);
            updateCallLogVisibility();
            populateCallLogDetails();
        }
    }

    private void hideAllContactDetailViews() {
        imgstatus.setVisibility(View.GONE);
        textstatus.setVisibility(View.GONE);
        freeText.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
        mobilePhoneLayout.setVisibility(View.GONE);
        homePhoneLayout.setVisibility(View.GONE);
        callLogPhoneLayout.setVisibility(View.GONE);
        workPhoneLayout.setVisibility(View.GONE);
        extensionPhoneLayout.setVisibility(View.GONE);
        confPhoneLayout.setVisibility(View.GONE);
    }

    /**
     * A directory entry always shows the work row; the extension row appears only when the entry
     * has an extension.
     */
    private void updateDirectoryContactVisibility() {
        workPhoneLayout.setVisibility(View.VISIBLE);
        if (!StringUtils.isEmpty(contactInfo.getExtension())) {
            extensionPhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    private void populateDirectoryContactDetails() {
        displayName.setText(selectedContactDetails.getDisplayName());
        avatar.setImageResource(selectedContactDetails.getAvatarImageResource());
        workNumber.setText(selectedContactDetails.getWorkPhone());
        extensionNumber.setText(selectedContactDetails.getExtPhone());
    }

    /**
     * Call-log entries reuse the location line but clear its drawable and text, so nothing from an
     * earlier contact remains.
     */
    private void populateCallLogDetails() {
        displayName.setText(selectedContactDetails.getDisplayName());
        avatar.setImageResource(selectedContactDetails.getCallLogIconId());
        callLogPhone.setText(selectedContactDetails.getCallLogNumber());
        locationText.setCompoundDrawables(null, null, null, null);
        locationText.setText("");
    }

    private void updateCallLogVisibility() {
        callLogPhoneLayout.setVisibility(View.VISIBLE);
        locationText.setVisibility(View.VISIBLE);
    }

    /**
     * A non-null contact field is always an ExtendedContact. In the other branch the contact's SIP
     * URI is used, and the work row is shown only if the URI is still non-empty after stripping.
     */
    private void updateContactCardVisibility() {
        locationText.setVisibility(View.VISIBLE);

        if (contact instanceof ExtendedContact) {
            updateExtendedContactLayout(contact);
        } else {

            imgstatus.setVisibility(View.VISIBLE);
            textstatus.setVisibility(View.VISIBLE);

            if (contact != null && !TextUtils.isEmpty(contact.getSipUri())
                    && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact.getSipUri()))) {
                workPhoneLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Presence uses the first JID only: an existing XMPP contact is looked up, otherwise a
     * temporary one is created. The icon shows when subscribed or when a request is pending, the
     * status text only when subscribed. Conference-type contacts show no phone rows at all.
     */
    private void updateExtendedContactLayout(ExtendedContact contact) {
        XMPPContact xmppContact = null;
        if (!contact.getJidList().isEmpty()) {
            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getJidList().get(0));
            if (xmppContact == null) {
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(contact);
            }
        }
        if (xmppContact != null) {
            if (xmppContact.isSubscribed() || xmppContact.isSubscribeRequested()) {
                imgstatus.setVisibility(View.VISIBLE);
            }
            if (xmppContact.isSubscribed()) {
                textstatus.setVisibility(View.VISIBLE);
            }
        }

        boolean isConference = "conference".equals(contact.getType());

        if (!isConference && !contact.getWorkPhoneList().isEmpty()) {
            workPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!isConference && !contact.getExtNumberList().isEmpty()) {
            extensionPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!isConference && !contact.getMobilePhoneList().isEmpty()) {
            mobilePhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!isConference && !contact.getHomePhoneList().isEmpty()) {
            homePhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the card, then clears every check mark and preselects one row, so exactly one row ends
     * up checked and choosenNumber matches it.
     */
    private void populateContactCardDetails() {
        textstatus.setText(selectedContactDetails.getPresenceStatus());
        freeText.setText(selectedContactDetails.getFreeText());
        displayName.setText(selectedContactDetails.getDisplayName());

        Activity activity = getActivity();
        // Location is drawn only while attached, because converting the padding to pixels needs
        // the activity.
        if (activity != null && !isDetached()) {
            if (StringUtils.isEmpty(selectedContactDetails.getLocationText())) {
                locationText.setCompoundDrawables(null, null, null, null);
                locationText.setText("");
            } else {
                locationText.setCompoundDrawablePadding(ContextUtils.translateDimensionToPixels(activity, selectedContactDetails.getLocationDrawablePadding()));
                locationText.setCompoundDrawablesWithIntrinsicBounds(selectedContactDetails.getLocationDrawable(), 0, 0, 0);
                locationText.setText(selectedContactDetails.getLocationText());
            }
        }

        // A custom avatar with a URI is loaded through the avatar manager with the URI as the view
        // tag. A local resource or the default image clears the tag instead.
        if (!selectedContactDetails.isDefaultAvatar()) {
            if (selectedContactDetails.getAvatarUri() != null) {
                avatar.setTag(selectedContactDetails.getAvatarUri());
                ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(selectedContactDetails.getAvatarUri(), avatar);
            } else {
                avatar.setTag(null);
                avatar.setImageResource(selectedContactDetails.getAvatarImageResource());
            }
        } else {
            avatar.setTag(null);
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        if (selectedContactDetails.getXMPPContact() != null) {
            ResUtils.populateXMPPStatusResId(selectedContactDetails.getXMPPContact(),
                    imgstatus);
        } else {
            imgstatus.setImageResource(selectedContactDetails
                    .getPresenceDrawable());
        }
        workNumber.setText(selectedContactDetails.getWorkPhone());
        homeNumber.setText(selectedContactDetails.getHomePhone());
        extensionNumber.setText(selectedContactDetails.getExtPhone());
        mobileNumber.setText(selectedContactDetails.getMobilePhone());

        clearSelectedNumber();

        preselectDefaultNumber();
    }

    /**
     * The default number is compared with home, extension and mobile, in that order; empty or
     * unmatched falls back to work. Example: if the default equals the mobile number and differs
     * from home and extension, the mobile check shows and choosenNumber becomes the mobile number.
     * If home and mobile were equal, home would win.
     */
    private void preselectDefaultNumber() {
        String defaultNumber = contact.getDefaultNumber();
        if (StringUtils.isEmpty(defaultNumber)) {
            selectWorkNumber();
        } else if (defaultNumber.equals(selectedContactDetails.getHomePhone())) {
            selectHomeNumber();
        } else if (defaultNumber.equals(selectedContactDetails.getExtPhone())) {
            selectExtensionNumber();
        } else if (defaultNumber.equals(selectedContactDetails.getMobilePhone())) {
            selectMobileNumber();
        } else {
            selectWorkNumber();
        }
    }

    /**
     * Each select* method shows one check mark and sets choosenNumber; callers clear the other
     * marks first.
     */
    private void selectMobileNumber() {
        moiblePhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getMobilePhone();
    }

    private void selectExtensionNumber() {
        extensionPhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getExtPhone();
    }

    private void selectHomeNumber() {
        homePhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getHomePhone();
    }

    private void selectWorkNumber() {
        workPhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getWorkPhone();
    }

    /**
     * Resets to empty strings rather than null, which the TextUtils.isEmpty checks treat the same
     * as "no selection". Views are left for updateViews to redraw.
     */
    private void cleanFragmentData() {
        choosenNumber = "";
        dialpadNumber = "";
        contact = null;
        contactInfo = null;
        callLogInfo = null;
    }

    /**
     * These listeners read mode and choosenNumber at click time, so they act on whatever is
     * selected when the button is pressed.
     */
    private OnClickListener addToConferenceListener = new OnClickListener() {
        public void onClick(View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                conference(getActivity(), mode, choosenNumber);
            }
        }
    };

    private OnClickListener transferTalkFirstListener = new OnClickListener() {
        public void onClick(View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                BackgroundToast.show(getActivity(), getString(R.string.selection_text));
            } else {
                transferTalkFirst(getActivity(), mode, choosenNumber);
            }
        }
    };

    private OnClickListener transferDirectListener = new OnClickListener() {
        public void onClick(View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                BackgroundToast.show(getActivity(), getString(R.string.selection_text));
            } else {
                transferDirect(getActivity(), mode, choosenNumber);
            }
        }
    };

    private OnClickListener newVoiceCallListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                newVoiceCall(getActivity(), mode, choosenNumber);
            }
        }
    };

    private OnClickListener newVideoCallListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                newVideoCall(getActivity(), mode, choosenNumber);
            }
        }
    };

    /**
     * Leaves the chooser the same way a completed action does.
     */
    private OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    /**
     * A tapped row moves the check mark and choosenNumber to that row. For an extended contact the
     * choice is also stored as its default number, so the next preselectDefaultNumber picks the
     * same row.
     */
    OnClickListener onNumberSelectedListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            clearSelectedNumber();
            if (v.equals(workPhoneLayout)) {
                selectWorkNumber();
            } else if (v.equals(homePhoneLayout)) {
                selectHomeNumber();
            } else if (v.equals(mobilePhoneLayout)) {
                selectMobileNumber();
            } else if (v.equals(extensionPhoneLayout)) {
                selectExtensionNumber();
            }
            if (!StringUtils.isEmpty(choosenNumber) && contact != null) {
                contact.setDefaultNumber(choosenNumber);
            }
        }
    };

	@Override
    protected View getFocusPool() {
        return null;
    }

    /**
     * Rebuilds the options menu only while attached, since getActivity is null otherwise.
     */
    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps the drawer state tied to visibility: enabled when hidden and disabled when shown
     * again, matching onViewCreated.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            if (hidden) {
                ((MainActivity) activity).enableDrawer();
            } else {
                ((MainActivity) activity).disableDrawer();
            }
        }
    }

    /**
     * Reacts only when the changed contact shares the shown contact's first JID. That is checked
     * against the first JID of an ExtendedContact or the URI of an XMPPContact. The contact is
     * then fetched again from the address book by id, and the redraw is handed to
     * runOnUiThreadIfAttached.
     */
    @Override
    public void onContactChanged(AbstractContact contact) {
        if (this.contact != null && contact != null && !this.contact.getJidList().isEmpty() && ((contact instanceof ExtendedContact
                && !((ExtendedContact) contact).getJidList().isEmpty() && this.contact.getJidList().get(0).equals(((ExtendedContact) contact).getJidList().get(0)))
                || (contact instanceof XMPPContact && this.contact.getJidList().get(0).equals(((XMPPContact) contact).getUri())))) {
            this.contact = app.getXmppContactManager().getAddressbook()
                    .getContactById(this.contact.getId());
            runOnUiThreadIfAttached(new Runnable() {

                @Override
                public void run() {
                    updateViews();
                }
            });
        }
    }
}
