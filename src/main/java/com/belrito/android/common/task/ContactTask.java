/*
 * Saves one contact, new or edited, to the XMPP address book in the background. The constructors
 * collect the name, the first home phone, the first conference number with its PINs, the jid and
 * the web URL. onPreExecute shows a progress dialog, and doInBackground builds a fresh
 * ExtendedContact, enriches it from the XSI directory, merges fields from a matching existing
 * contact, then stores, sorts and publishes it. onPostExecute dismisses the dialog and, for new
 * contacts only, shows a result toast.
 */
package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ContactTask.class.getSimpleName();
    private Activity parent;
    private String displayName, homePhone, conferencePhone, jid, pin1, pin2,
            webUrl;
    private boolean isConference;
    private OnContactAddListener onContactAddListener;

    /**
     * The contact id, if the User tries to edit an existing contact, default
     * value is 0 (non-existing)
     */
    private int contactID = 0;
    /**
     * This stays null when there was no activity, or the activity was finishing, at onPreExecute;
     * dismissDialog checks for that.
     */
    protected ProgressDialog progressDialog;

    /**
     * Constructor
     * 
     * @param parent
     *            Reference to Activity object
     * @param extContact
     */
    public ContactTask(Activity parent, ExtendedContact extContact) {
        this.parent = parent;

        // Only the first jid, the first home phone and the first conference number are kept, so
        // later entries in each list are not carried into the rebuilt contact.
        if (!extContact.getJidList().isEmpty()) {
            this.jid = (String) extContact.getJidList().get(0);
        }
        this.displayName = extContact.getName();

        if (!extContact.getHomePhoneList().isEmpty()) {
            this.homePhone = ((Communication) extContact.getHomePhoneList().get(0)).getNumber();
        }

        if (!extContact.getConfNumberList().isEmpty()) {
            Communication conf = (Communication) extContact.getConfNumberList().get(0);
            this.conferencePhone = conf.getNumber();
            this.pin1 = conf.getPinOne();
            this.pin2 = conf.getPinTwo();
        }

        this.webUrl = extContact.getWeb();

        // A non-zero id sends doInBackground down the edit path when the contact has no jid, and
        // it stops onPostExecute from showing toasts.
        this.contactID = extContact.getId();

        // Comparing against the literal keeps a null type as false.
        isConference = "conference".equals(extContact.getType());
    }

    /**
     * Constructor
     * 
     * @param parent
     *            Reference to Activity object
     * @param sipUri
     *            A SIP uri
     * @param displayName
     *            The name to be displayed for this contact
     * 
     */
    public ContactTask(Activity parent, String sipUri, String displayName,
            String homePhone, String conferencePhone, String pin1, String pin2,
            String webUrl, boolean isConference) {
        this.parent = parent;
        this.jid = sipUri;
        this.displayName = displayName;
        this.conferencePhone = conferencePhone;
        this.homePhone = homePhone;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.webUrl = webUrl;
        this.isConference = isConference;

    }

    public ContactTask(Activity parent, String sipUri, String displayName) {
        // contactID stays 0, so the result is handled as a new contact.
        this(parent, sipUri, displayName, null, null, null, null, null, false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (null != parent && !parent.isFinishing()) {
            String msg = parent.getString(R.string.processing);
            progressDialog = ProgressDialog.show(parent, "", msg, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Without an XMPP connection nothing is saved and false is returned, which for a new
        // contact shows the failure toast.
        if (app.isXmppConnected()) {

            XMPPContactManager xmppContactManager = app
                    .getXmppContactManager();
            Addressbook addressbook = xmppContactManager.getAddressbook();
            XmppManager xmppManager = app.getXmppManager();
            // An empty address book is first filled from the XMPP contacts, so the jid and id
            // lookups below can find existing entries.
            if (addressbook.getContactList().isEmpty()) {
                xmppContactManager.initializeAddressBookFromXMPPContacts();
            }
            // Create new Extended contact to be stored in the addressbook
            ExtendedContact c = new ExtendedContact();
            // Set the name
            if (!TextUtils.isEmpty(this.displayName)) {
                c.setName(this.displayName);
            }
            // Set the web url
            if (!TextUtils.isEmpty(webUrl)) {
                c.setWeb(webUrl);
            }
            // Is it a conference contact
            if (this.isConference) {
                c.setType("conference");
            }

            XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

            // Add Home Phone number if present
            if (!TextUtils.isEmpty(homePhone)) {
                // The directory lookup by number runs only when integration is enabled. An
                // XsiException leaves the contact with just the fields set so far.
                c.createHomePhone(homePhone);
                // Check if this value is integrated, since it is a telephone
                // number, get by number
                if (app.getUCConfiguration().isDirectoryIntegrationEnabled()) {
                    try {
                        ContactsData contactData = xsiRequestManager
                                .getContactInfoByNumber(homePhone, app
                                        .getUCConfiguration()
                                        .getXsiDirectorySources());
                        ContactUtils.populateContactInformation(c, contactData);
                    } catch (XsiException e) {
                        // XSI request failed. No updates to the contact was
                        // made
                    }

                }
            }
            // Add conference number if present
            if (!TextUtils.isEmpty(conferencePhone)) {
                // The PINs are passed as given and may be null when the short constructor was
                // used.
                c.createConfNumber(conferencePhone, pin1, pin2);
            }
            // Add jid
            if (!TextUtils.isEmpty(jid)) {
                // For a jid, the directory is queried by email, and the same failure rule applies.
                c.addJid(jid);
                // Check if this value is integrated, because it is an email,
                // get by email
                if (app.getUCConfiguration().isDirectoryIntegrationEnabled()) {
                    try {
                        ContactsData contactData = xsiRequestManager
                                .getContactInfoByEmail(jid);
                        ContactUtils.populateContactInformation(c, contactData);
                    } catch (XsiException e) {
                        // XSI request failed. No updates to the contact was
                        // made
                    }
                }
                // find existing contact with the same jid
                ArrayList<ExtendedContact> existingContacts = addressbook
                        .getContactsByJid(jid);
                // When several contacts share this jid, only the first is merged. Its id, other
                // numbers, type, default number, favorite and active flags are copied, so its type
                // replaces any "conference" type set above.
                if (existingContacts != null && existingContacts.size() > 0) {
                    ExtendedContact existing = existingContacts.get(0);
                    c.setId(existing.getId());
                    for (Communication phone : existing.getOtherNumberList()) {
                        c.addOtherPhone(phone);
                    }
                    c.setType(existing.getType());
                    c.setDefaultNumber(existing.getDefaultNumber());
                    c.setFavorite(existing.isFavorite());
                    c.setActive(existing.isActive());
                }
            } else if (contactID != 0) {
                c.setId(contactID);
                ExtendedContact existing = addressbook.getContactById(contactID);
                for (Communication phone : existing.getOtherNumberList()) {
                    c.addOtherPhone(phone);
                }
                c.setAddress(existing.getAddress());
                c.setType(existing.getType());
                c.setEmail(existing.getEmail());
                c.setDefaultNumber(existing.getDefaultNumber());
                c.setFavorite(existing.isFavorite());
                c.setActive(existing.isActive());
            }

            // The text falls back to the name the built contact reports, so onPostExecute has
            // something to show in its toast.
            if (TextUtils.isEmpty(displayName)) {
                displayName = c.getDisplayName();
            }
            // The order is: store in the address book, re-sort, send the contact over XMPP, then
            // tell observers the data changed.
            addressbook.updateContact(c);
            addressbook.sortContacts();
            xmppManager.editExtendedContact(c, addressbook);
            xmppContactManager.notifyContactDataChanged();
            return true;
        }
        return false;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is only created when there is an activity, so without one there is nothing to
        // dismiss or toast.
        if (null == parent) {
            return;
        }
        dismissDialog();
        // This is checked after dismissing, so a cancelled task still removes its dialog.
        if (isCancelled()) {
            return;
        }
        String contactInfo = "";
        // The toast text uses the display name first, then the identity derived from the jid, the
        // conference number or the home phone; it is empty when all are missing.
        if (!TextUtils.isEmpty(displayName)) {
            contactInfo = displayName;
        } else if (!TextUtils.isEmpty(jid)) {
            contactInfo = ContactUtils.getContactIndenty(jid);
        } else if (!TextUtils.isEmpty(conferencePhone)) {
            contactInfo = ContactUtils.getContactIndenty(conferencePhone);
        } else if (!TextUtils.isEmpty(homePhone)) {
            contactInfo = ContactUtils.getContactIndenty(homePhone);
        }
        // Edits of an existing contact (non-zero id) show no toast and do not call the listener.
        if (contactID == 0) {
            if (result) {
                // The success toast and the listener callback also require XMPP to be enabled;
                // otherwise a successful save is silent.
                if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                    String msg = "";
                    try {
                        // If formatting with the contact text throws, the message resource is read
                        // without arguments.
                        msg = parent.getString(R.string.contact_addtrue,
                                contactInfo);
                    } catch (Exception e) {
                        msg = parent.getString(R.string.contact_addtrue);
                    }

                    Toast.makeText(parent, msg, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, contactInfo);
                    if (onContactAddListener != null) {
                        onContactAddListener.onContactSuccessfullyAdded();
                    }

                }
            } else {
                String msg = "";
                try {
                    // Same fallback as the success message: the plain resource is used if
                    // formatting fails.
                    msg = parent.getString(R.string.contact_addfalse,
                            contactInfo);

                } catch (Exception e) {
                    msg = parent.getString(R.string.contact_addfalse);
                }
                Toast.makeText(parent, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dismiss progress dialog.
     */
    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Set a listener to callback when a contact is successfully added to XMPP
     * addressbook
     * 
     * @param listener
     */
    public void setOnContactAddSuccessListener(OnContactAddListener listener) {
        // The listener must be set before the task finishes; it fires only after a successful save
        // of a new contact.
        this.onContactAddListener = listener;
    }

}
