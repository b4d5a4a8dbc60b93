/*
 * Looks up phone numbers in the device contacts and hands contact creation or viewing to the
 * system contacts app. addToNativePhonebook calls contactExistsInPhonebook first when a number is
 * given. The lookup returns a contact id or null, and that decides which intent is started: a view
 * of the existing contact or an insert-or-edit screen pre-filled with name, number and email. No
 * state is kept between calls.
 */
package com.welmelin.android.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;

import com.belrito.android.utils.Log;

public class PhoneBookUtils {
	
    private static final String TAG = Log.getTagClient(PhoneBookUtils.class);

	/**
	 * Returns the _ID of the first matching row as a string. It returns null when the number is
	 * null or empty, the resolver is null, the query throws, or no row matches.
	 */
	public static String contactExistsInPhonebook(Context context, String number) {
		
        String contactId = null;
        if (number == null || (number != null && number.length() <= 0)) {
            return contactId;
         }
        // The number is URI-encoded so that characters such as '+' or '#' stay inside one path
        // segment of the filter URI.
        Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // If user does not give permission we will add contact but not reference to it
        ContentResolver cr = context.getContentResolver();
        Cursor contact = null;
        if (cr != null) {
            // Query errors are logged and swallowed, which leaves the cursor null. The method then
            // returns null, and the caller treats the number as a new contact.
            try {
                contact = cr.query(phoneUri, new String[] {
                        Phone._ID, Phone.DISPLAY_NAME
                }, null, null, null);
            } catch (Exception e) {
                Log.e(TAG, "system DB exception - not fatal - wil lallow user to add contact", e);
            }
        }
        
        if (contact != null && contact.moveToFirst()) {
        	contactId = contact.getString(contact.getColumnIndex(Phone._ID));
        }
        // Closed whether or not a row was found.
        if (contact != null) {
        	contact.close();
        }

        return contactId;
    }

	/**
	 * Returns false only when both number and email are empty; otherwise it starts an activity and
	 * returns true. Only the number is checked for an existing contact, so a call with just an
	 * email always opens the insert-or-edit screen.
	 */
	public static boolean addToNativePhonebook(final Context context, String number, String name, String email) {
        Intent contactIntent;
        boolean  isNumValid    = !StringUtils.isEmpty(number);
        boolean  isEmailValid  = !StringUtils.isEmpty(email);
        boolean status = false;

        if (isNumValid==false && isEmailValid==false){
             return status;
         }
        String existingContactId = null;
        if(isNumValid==true){
            existingContactId = contactExistsInPhonebook(context, number);
        }
        if (existingContactId != null) {
            contactIntent = new Intent(Intent.ACTION_VIEW);
            // For example, the id "42" is appended to give the contacts URI ending in /42, which
            // is viewed instead of creating a duplicate entry.
            Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(existingContactId));
            contactIntent.setData(uri);
            context.startActivity(contactIntent);
        } else {
            contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            contactIntent.setType(Contacts.CONTENT_ITEM_TYPE);
            // The literal "Unknown" counts as no name, so the insert screen opens with the name
            // left blank.
            if (name != null && name.length() > 0 && !name.equals("Unknown")) {
                contactIntent.putExtra(Intents.Insert.NAME, name);
            }
            if(isNumValid==true){
                contactIntent.putExtra(Intents.Insert.PHONE, number);
               // Both the phone number and the email are tagged as work entries.
               contactIntent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK);
            }
           if(isEmailValid==true){
               contactIntent.putExtra(Intents.Insert.EMAIL, email);
               contactIntent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_WORK);
            }
            context.startActivity(contactIntent);
        }
        status = true;
        return status;
    }
}
