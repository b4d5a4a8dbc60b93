package com.belrito.android.common.view.listener;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * This is a common listener that handles selection of a contact, chat or call
 * log. It enables the specific view to be updated with details about the 
 * selected {@link AbstractContact} or {@link CallLogInfo}.
 *
 */
public interface SelectionListener {

    /**
     * Updates the specified view with details about the specified selected {@link AbstractContact}.
     *
	 * @param contact the selected contact
     */
    void onSelectContact(AbstractContact contact);
    
    /**
     * Updates the specified view with details about the specified selected {@link ContactInfo}.
     *
	 * @param contactInfo the selected contact info
     */
    void onSelectContact(ContactInfo contactInfo);
    
    /**
     * Updates the specified view with details about the specified selected {@link CallLogInfo}.
     *
	 * @param callInfo the selected call log info
     */
    void onSelectCallLog(CallLogInfo callInfo);
    
    /**
     * Removes all but default views from UI.
     */
    void onRemoveContactSelection();
    
    /**
     * Removes all but default views from UI.
     */
    void onRemoveCallLogSelection();
    
    /**
     * Removes all but default views from UI.
     */
    void onRemoveCallSelection();
    
    /**
     * Updates the details view with data about the current call.
     * 
     * @param currentCall the current call
     */
    void onSelectCurrentCall(Call currentCall);
    
    /**
     * Select the chat bean.
     * 
     * @param chatBean the chat bean
     */
    void onSelectChat(ChatBean chatBean);
    
    /**
     * Remove the selection of chat and remove details view or show default one.
     */
    void onRemoveChatSelection();

}
