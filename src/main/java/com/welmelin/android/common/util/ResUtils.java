/*
 * Maps contact status values to drawable and string resources for display. String statuses,
 * matched against StatusUtils constants, and integer presence states each select an icon. The
 * integer switches in getStatusResId(int), getStatusActionResId, getPresenceId and
 * getXMPPStatusText(Context, int) share one grouping of codes, so adding a state means editing all
 * four. populateXMPPStatusResId combines the application's XMPP connection state, the contact's
 * subscription flags and its presence to set an ImageView's icon, visibility and content
 * description. getResourceText and getResourceId resolve "@type/name" strings to resource ids at
 * runtime.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.belrito.android.xmpp.XMPPContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ResUtils {

    /**
     * Compares case-insensitively against StatusUtils constants, and the first match wins. For
     * example, "XA" gives status_busy and "appear" gives status_offline. Anything unmatched
     * returns 0, meaning no icon. The status must not be null, because equalsIgnoreCase is called
     * on it.
     */
    public static int getStatusResId(String status) {
        int resId = R.drawable.status_available;

        if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_ONLINE)) {
            resId = R.drawable.status_available;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_AWAY)) {
            resId = R.drawable.status_away;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_BUSY)) {
            resId = R.drawable.status_busy;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_INVISIBLE)) {
            resId = R.drawable.status_offline;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_OFFLINE)) {
            resId = R.drawable.status_offline;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_UNAVAILABLE)) {
            resId = R.drawable.status_offline;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_APPEAR)) {
            resId = R.drawable.status_offline;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_ONLINE)) {
            resId = R.drawable.status_available;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_XA)) {
            resId = R.drawable.status_busy;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_DO_NOT_DISTURB)) {
            resId = R.drawable.status_busy;
        } else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_CHAT)) {
            resId = R.drawable.status_available;
        } else {
            resId = 0;
        }

        return resId;
    }

    public static String getResourceText(Context context, String resourceId) {
    	
        String text = resourceId;
        int idTag = ResUtils.getResourceId(context, resourceId);

        if (idTag > 0) {
        	text = context.getString(idTag);
        }

        return text;
    }
    
    public static int getResourceId(Context context, String nativeString) {
    	
        int ret = 0;
        
        if (nativeString == null || nativeString.length() <= 1) {
        	return ret;
        }
        
        if (nativeString.length() > 0 && nativeString.charAt(0) == '@') {
            // "@a/b/c" splits into three parts and falls through to return 0.
            String[] arrayRes = nativeString.substring(1).split("/");

            if (arrayRes.length == 2) {
            	Resources res = context.getResources();
                String pkg = context.getPackageName();
                ret = res.getIdentifier(arrayRes[1], arrayRes[0], pkg);
            }
        }
        return ret;
    }
    
    /**
     * Codes are grouped in pairs, such as 98/100 and 58/60, that share one icon. For example, 108
     * gives status_dnd. Any code not listed, including -100 and -1000, shows the offline icon.
     */
    public static int getStatusResId(int contactStatus) {
        int result;

        switch (contactStatus) {
            case -5:
            case 0:
                result = R.drawable.status_available;
                break;
            case 98:
            case 100:
                result = R.drawable.status_busy;
                break;
            case 78:
            case 80:
                result = R.drawable.status_busy_in_call;
                break;
            case -30:
                result = R.drawable.status_away;
                break;
            case 108:
            case 110:
                result = R.drawable.status_dnd;
                break;
            case 58:
            case 60:
                result = R.drawable.status_meeting;
                break;
            case -10:
                result = R.drawable.status_on_mobile;
                break;
            case -20:
                result = R.drawable.status_desk;
                break;
            default:
                result = R.drawable.status_offline;
                break;
        }

        return result;
    }
    
    /**
     * Uses the same code grouping as getStatusResId(int) but returns the action_ drawables, so the
     * two switches must change together.
     */
    public static int getStatusActionResId(int contactStatus) {
        int result;

        switch (contactStatus) {
            case -5:
            case 0:
                result = R.drawable.action_status_available;
                break;
            case 98:
            case 100:
                result = R.drawable.action_status_busy;
                break;
            case 78:
            case 80:
                result = R.drawable.action_status_busy_in_call;
                break;
            case -30:
                result = R.drawable.action_status_away;
                break;
            case 108:
            case 110:
                result = R.drawable.action_status_dnd;
                break;
            case 58:
            case 60:
                result = R.drawable.action_status_meeting;
                break;
            case -10:
                result = R.drawable.action_status_on_mobile;
                break;
            case -20:
                result = R.drawable.action_status_desk;
                break;
            default:
                result = R.drawable.action_status_offline;
                break;
        }

        return result;
    }
    
    
    /**
	 * Updates the ImageView with the XMPP contact status resource of the XMPPContact.
	 * 
	 * @param contact
	 *            the XMPPContact.
	 * @param view
	 * 			  the ImageView whichs get updated.
	 */
	public static void populateXMPPStatusResId(final XMPPContact contact, ImageView view) {
		// A null contact hides the view and clears its description, so no earlier text is left on
		// the view.
		if (contact == null) {
			view.setVisibility(View.GONE);
			view.setContentDescription("");
			return;
		}
		// The description is set first from the subscription flags and presence. The disconnected
		// branch then overrides it with the offline text. The requested branch keeps the "pending"
		// text that getXMPPStatusText returns for contacts with a pending request.
		view.setContentDescription(getXMPPStatusText(ClientCommonApplication.getInstance(), contact));
		
		// While XMPP is disconnected, every non-null contact shows the offline icon, whatever its
		// subscription state.
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(R.drawable.status_offline);
			view.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.offline));
		} else {
			if (contact.isSubscribeRequested()) {
				view.setVisibility(View.VISIBLE);
				view.setImageResource(R.drawable.status_requested);
				return;
			} else if (contact.isSubscribed()) {
				// A subscribed contact that the contact manager cannot find by URI is hidden
				// instead of shown with a presence icon.
				if (ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getUri()) == null) {
					view.setVisibility(View.GONE);
					return;
				}
				int result = getPresenceId(contact);
				view.setVisibility(View.VISIBLE);
				view.setImageResource(result);
			} else {
				// Contacts that are neither subscribed nor requested are hidden, which matches the
				// empty description set above.
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Get resource id of presence state.
	 * 
	 * @param contact
	 *            the XmppContact
	 * @return int presence state.
	 */
	public static int getPresenceId(final XMPPContact contact) {
		int result = 0;
    	// Applies the same mapping as getStatusResId(int) to the contact's presence state; an
    	// unlisted state shows offline.
    	switch (contact.getXmppPresenceState()) {
			case -5:
			case 0:
				result = R.drawable.status_available;
				break;
			case 98:
			case 100:
				result = R.drawable.status_busy;
				break;
			case 78:
			case 80:
				result = R.drawable.status_busy_in_call;
				break;
			case -30:
				result = R.drawable.status_away;
				break;
			case 108:
			case 110:
				result = R.drawable.status_dnd;
				break;
			case 58:
			case 60:
				result = R.drawable.status_meeting;
				break;
			case -10:
				result = R.drawable.status_on_mobile;
				break;
			case -20:
				result = R.drawable.status_desk;
				break;
			default:
				result = R.drawable.status_offline;
				break;
		}
		return result;
    }
	
    /**
     * Get the comaptible status text to display by the given {@link XMPPContact}.
     * @param context
     *              the Context
     * @param xmppContact
     *              the XMPPContact
     * @return the text to based on the XmppContact.
     */
    public static String getXMPPStatusText(final Context context, final XMPPContact xmppContact) {
    	// A pending subscription request takes precedence over presence. Unsubscribed contacts get
    	// empty text.
    	if(xmppContact.isSubscribeRequested()) {
    		return context.getString(R.string.pending);
    	} else if(!xmppContact.isSubscribed()) {
    		return "";
    	} else {
    		return getXMPPStatusText(context, xmppContact.getXmppPresenceState());
    	}
    }
    
    /**
     * Gets the text to display for a presence state.
     * @param context
     *              the Context
     * @param xmppPresenceStatus
     *              the state of the presence
     * @return the text to display.
     */
    public static String getXMPPStatusText(final Context context, final int xmppPresenceStatus) {
    	// Starts from the offline text. Unlike the icon switches, -100 has its own "invisible"
    	// text, while the icon methods show offline for it. For example, 80 gives the call text
    	// and -1000 keeps offline.
    	String statusText = context.getString(R.string.offline);
    	switch(xmppPresenceStatus) {
    		case -5:
    		case 0:
    			statusText = context.getString(R.string.available);
    			break;
    		case 98:
    		case 100:
    			statusText = context.getString(R.string.busy);
    			break;
    		case 78:
    		case 80:
    			statusText = context.getString(R.string.call);
    			break;
    		case -30:
    			statusText = context.getString(R.string.away);
    			break;
    		case 108:
    		case 110:
    			statusText = context.getString(R.string.dnd);
    			break;
    		case 58:
    		case 60:
    			statusText = context.getString(R.string.meeting);
    			break;
    		case -10:
    			statusText = context.getString(R.string.mobile);
    			break;
    		case -20:
    			statusText = context.getString(R.string.deskphone);
    			break;
    		case -100:
    			statusText = context.getString(R.string.invisible);
    			break;
			default:
    			break;
    	}
    	return statusText;
    }
}
