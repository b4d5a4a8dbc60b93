/*
 * Shared base of the contacts tab fragment: it registers with the XMPP contact manager for change
 * events, sends every refresh request through a main-thread handler, and carries out the call,
 * chat, remove, presence and room commands chosen from the contact menus. Subclasses supply the
 * layout, control setup, list refresh and chat start, and the handler calls them only while the
 * fragment is attached and has a view. Removal asks for confirmation first, then runs on a
 * background task that deletes the contact on the server and asks the contact manager to notify
 * its listeners of the change.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Base of the contacts tab: keeps the list refreshed when the contacts change
 * ({@link #refreshContactList(boolean)} through {@link #contactHandler}), owns the
 * context menu dialog, and runs the contact commands of the menus
 * ({@link #onContactCommand(AbstractContact, int)}).
 */
public abstract class ContactTabBase extends BaseFragment implements TabAdapter, OnContactDataChangedEventListener {

    /** Message of {@link #contactHandler}: set the controls up and show the contacts, groups expanded. */
    protected static final int MESSAGE_INIT = 1;
    /** Message of {@link #contactHandler}: the contacts changed, show them again. */
    protected static final int MESSAGE_REFRESH = 2;

    /**
     * Command codes passed to onContactCommand; a value that matches none of them is ignored
     * there.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_CHAT = 1002;
    public static final int CONTACT_COMMAND_REMOVE = 1005;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;
    public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;
    public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;
    public static final int CONTACT_COMMAND_JOIN_ROOM = 1021;

    /** The context menu dialog currently built by the tab, if any. */
    protected ThemedAlertDialog contextMenu;

    /**
     * Bound to the main looper, so init and refresh run on the UI thread whichever thread posted
     * the message; messages that arrive after the fragment has lost its view are dropped instead
     * of touching dead controls.
     */
    protected final Handler contactHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded() || getView() == null) {
                return;
            }
            if (msg.what == MESSAGE_INIT) {
                // Controls are set up before the first fill of the list, which expands the groups;
                // later refreshes pass false.
                onInitControls();
                refreshContactList(true);
            } else if (msg.what == MESSAGE_REFRESH) {
                refreshContactList(false);
            }
        }
    };

    protected abstract int onGetLayoutResId();

    protected abstract void onInitControls();

    protected abstract void refreshContactList(boolean shouldExpandGroups);

    protected abstract void onStartChat(AbstractContact contact);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager may not exist yet; in that case the tab is not registered and gets no change
        // callbacks.
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        if (contactManager != null) {
            contactManager.addContactModificationListener(this);
        }
    }

    @Override
    public void onDestroy() {
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        if (contactManager != null) {
            contactManager.removeContactModificationListener(this);
        }
        // Drops queued init and refresh messages so that none is handled after destruction.
        contactHandler.removeCallbacksAndMessages(null);
        dismissContextMenu();
        super.onDestroy();
    }

    @Override
    public void onAddressBookLoaded() {
        // Both change callbacks only post a refresh, so several quick events queue several
        // refreshes instead of refreshing inline.
        contactHandler.sendEmptyMessage(MESSAGE_REFRESH);
    }

    @Override
    public void onContactDataChanged() {
        contactHandler.sendEmptyMessage(MESSAGE_REFRESH);
    }

    protected boolean hasContextMenu() {
        // False both when no menu was built and when the built one has been closed.
        return contextMenu != null && contextMenu.isShowing();
    }

    protected void dismissContextMenu() {
        if (contextMenu != null) {
            contextMenu.dismiss();
            // Cleared so that a second call, for example from onTabUnselected followed by
            // onDestroy, does nothing.
            contextMenu = null;
        }
    }

    /**
     * Runs a command of the contact menus on the contact: voice or video call to its
     * number, chat, remove (after confirmation), (un)subscribe to its presence, join its room.
     */
    protected void onContactCommand(final AbstractContact contact, int command) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        switch (command) {
            case CONTACT_COMMAND_CALL:
                // The voice call goes to the contact's number with the outgoing call option from
                // the call settings, which defaults to OutgoingCallOptions.ASK.
                new CallHelper(getActivity()).makeVoiceCall(getNumber(contact),
                        CallSettings.getInstance().getOutgoingCallOption());
                break;
            case CONTACT_COMMAND_VIDEO_CALL:
                new CallHelper(getActivity()).makeVideoCall(getNumber(contact));
                break;
            case CONTACT_COMMAND_CHAT:
                onStartChat(contact);
                break;
            case CONTACT_COMMAND_REMOVE:
                confirmRemove(contact);
                break;
            case CONTACT_COMMAND_SUBSCRIBE:
                // Presence subscription works only for roster contacts; for a contact store entry
                // the command does nothing.
                if (contact instanceof XMPPContact) {
                    app.getXmppManager().sendSubscribe(((XMPPContact) contact).getUri());
                }
                break;
            case CONTACT_COMMAND_UNSUBSCRIBE:
                if (contact instanceof XMPPContact) {
                    app.getXmppManager().sendUnSubscribe(((XMPPContact) contact).getUri());
                }
                break;
            case CONTACT_COMMAND_JOIN_ROOM:
                // Joining needs a roster contact with a non-empty room id; otherwise nothing
                // happens.
                if (contact instanceof XMPPContact && !TextUtils.isEmpty(((XMPPContact) contact).getMyRoomId())) {
                    app.getXmppManager().joinGroupChat(((XMPPContact) contact).getMyRoomId());
                }
                break;
        }
    }

    private static String getNumber(AbstractContact contact) {
        // Contact store entries are dialled at their priority number, and every other contact at
        // its SIP URI.
        return contact instanceof ExtendedContact ? ((ExtendedContact) contact).getPriorityNumber() : contact.getSipUri();
    }

    private void confirmRemove(final AbstractContact contact) {
        new ThemedAlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_delete)
                .setMessage(R.string.deletecontactremind)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The task starts only on OK; Cancel has no listener, so nothing is
                        // removed.
                        new RemoveContactTask(contact).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .build().show();
    }

    /** Removes a contact from the roster or the address book on the server. */
    private class RemoveContactTask extends AsyncTask<Void, Void, Void> {
        private final AbstractContact contact;
        /**
         * Read once when the task is built on the UI thread, so the background work uses that
         * activity even if the fragment has since been detached.
         */
        private final Activity activity = getActivity();

        RemoveContactTask(AbstractContact contact) {
            this.contact = contact;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            XMPPContactManager contactManager = app.getXmppContactManager();
            if (contact instanceof XMPPContact) {
                String uri = ((XMPPContact) contact).getUri();
                // A roster contact is removed by its URI, and its open chat is closed.
                contactManager.deleteContactFromServer(activity, uri);
                MockMSRPChatManager.getInstance().closeContactChat(uri);
            } else if (contact instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact) contact;
                // Only the first JID of a contact store entry is removed from the roster, and only
                // if it has one; the entry itself is always removed from the local address book
                // and then through the XMPP manager.
                if (!extContact.getJidList().isEmpty()) {
                    String jid = extContact.getJidList().get(0);
                    contactManager.deleteContactFromServer(activity, jid);
                    MockMSRPChatManager.getInstance().closeContactChat(jid);
                }
                Addressbook addressbook = contactManager.getAddressbook();
                addressbook.removeContact(extContact);
                app.getXmppManager().removeExtendedContact(extContact, addressbook);
            }
            // Runs for every contact type, so listeners hear of the change even when nothing was
            // deleted.
            contactManager.notifyContactDataChanged();
            return null;
        }
    }

    // TabAdapter

    @Override
    public void onChangeViewOrientation(int orientationMode) {
    }

    @Override
    public void onTabSelected() {
        // Selecting the tab refreshes the list without expanding the groups.
        contactHandler.sendEmptyMessage(MESSAGE_REFRESH);
    }

    @Override
    public void onTabUnselected() {
        dismissContextMenu();
    }

    @Override
    public void onClear() {
        dismissContextMenu();
        // Unlike onTabUnselected, clearing also drops any pending refresh.
        contactHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRefresh() {
        contactHandler.sendEmptyMessage(MESSAGE_REFRESH);
    }
}
