/*
 * Fills a ContactInfo with a caller's number and the best display name available.
 * extractInfoForUri first sets the number as a placeholder name. A background thread then searches
 * XMPP contacts, the XSI enterprise directory and local contacts in that order, stopping at the
 * first non-empty name. The listener is told once the info has been rewritten.
 */
package com.belrito.android.common.contacts;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Loads real name (not FAC) for a call.
 */
public class CallInfoLoader
{		
	private static final String TAG = Log.getTagClient(CallInfoLoader.class);
	/**
	 * Localized placeholder used when the URI yields no number. All lookups are skipped for it.
	 */
	private static final String UNKNOWN = ClientCommonApplication.getInstance().getString(R.string.unknown);
			
	public void extractInfoForUri(final ContactInfo info, final String uri, final CallInfoUpdateListener listener)
	{	
		String number = ContactUtils.getContactIndenty(uri);
		Log.v(TAG, "[lookup] extract info for number: " + number);
		
		if (TextUtils.isEmpty(number))
		{
			number = UNKNOWN;
		}
		// Both fields are set synchronously so the caller can show the number before the lookup
		// thread finishes.
		info.setNumber(number);
		info.setDisplayName(number);
		extractInfoFromContacts(info, number, listener);
	}
		
	private void extractInfoFromContacts(final ContactInfo info, final String number, final CallInfoUpdateListener listener)
	{		
		new Thread () 
		{
			@Override
			public void run () 
			{
				String fullName = "";
				// Unknown and FAC numbers skip every lookup and end up showing the number itself
				// as the name.
				if (!UNKNOWN.equals(number) && !CallHelper.isFACNumber(number))
				{
					// 1. Search in XMPP contacts

					Log.d(TAG, "[lookup] 1. XMPP contact name search");
					AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactBySipUri(number);
					if(contact != null && !TextUtils.isEmpty(contact.getDisplayName()))
					{
						fullName = contact.getDisplayName();
					}
					
					//2. Search enterprise directories
					if (TextUtils.isEmpty(fullName))
					{
						Log.d(TAG, "[lookup] 2. Enterprise directories (XSI search)");
						fullName = ContactUtils.getNameByNumberFromXsiDirectory(number);
					}
					
					//3. If not found: still not found so far, try to find in local contacts 
					if (TextUtils.isEmpty(fullName)
							&& ClientCommonApplication.getInstance().getPermissionManager().hasContactsPermissions())
					{
						Log.d(TAG, "[lookup] 3. Local contact search");
						LocalContactsManager cManager = LocalContactsManager.getInstance(ClientCommonApplication.getInstance());
						fullName = cManager.getContactNameByPhone(number);
					}	 
						
				}
				
				//4. If not found: choose phone number instead of name 
				if (TextUtils.isEmpty(fullName))
				{
					fullName = number;
				}
				
				info.setNumber(number);
				info.setDisplayName(fullName);
				Log.v(TAG, "[lookup] info extarcted: number: " + number 
						+ " name: " + fullName);
				
				
				// Called on the lookup thread, not the UI thread, so any view updates made from
				// here have to be posted to the UI thread.
				if (listener != null)
				{
					listener.onCallInfoUpdated();
				}
			}
		}.start();
	}
	

}
