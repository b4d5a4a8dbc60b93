/*
 * Forwards selection events from subclasses to an optional SelectionListener set through
 * setSelectionListener, doing nothing while none is set. Each selection of a contact, chat or call
 * log is followed by onRemoveCallSelection on the same listener, while the three removal methods
 * forward only their own event.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * @description A helper class allowing to send selection events to the selection listener
 * 
 */

public abstract class SelectableFragment extends BaseFragment {

    /**
     * Null until setSelectionListener is called; setting null again stops forwarding.
     */
    private SelectionListener mListener;

    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    /**
     * One overload takes XMPP contacts and the next takes ContactInfo; both report the selection,
     * then clear the call selection.
     */
    public void onSelectContact(AbstractContact contact) {
        if (mListener != null) {
            mListener.onSelectContact(contact);
            mListener.onRemoveCallSelection();
        }
    }

    public void onSelectContact(ContactInfo contactInfo) {
        if (mListener != null) {
            mListener.onSelectContact(contactInfo);
            mListener.onRemoveCallSelection();
        }
    }

    public void onSelectChat(ChatBean chatBean) {
        if (mListener != null) {
            mListener.onSelectChat(chatBean);
            mListener.onRemoveCallSelection();
        }
    }

    /**
     * A call-log selection is still followed by onRemoveCallSelection.
     */
    public void onSelectCallLog(CallLogInfo callInfo) {
        if (mListener != null) {
            mListener.onSelectCallLog(callInfo);
            mListener.onRemoveCallSelection();
        }
    }

    public void onRemoveContactSelection() {
        if (mListener != null) {
            mListener.onRemoveContactSelection();
        }
    }

    public void onRemoveCallLogSelection() {
        if (mListener != null) {
            mListener.onRemoveCallLogSelection();
        }
    }

    public void onRemoveChatSelection() {
        if (mListener != null) {
            mListener.onRemoveChatSelection();
        }
    }

}
