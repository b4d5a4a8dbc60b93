/*
 * Groups several XsiCall participants under the fixed id XSI_CONFERENCE and presents them as a
 * single call. The participants sit in a CopyOnWriteArrayList, so getName iterates over a
 * snapshot. The name is built from the participants, the address is a fixed label, and call
 * control comes from the first participant. Participants are found and removed through
 * XsiCall.equals, so by call id.
 */
package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XsiConference extends XsiCall {
    public static final String ID_CONFEREENCE = "XSI_CONFERENCE";
    private CopyOnWriteArrayList<XsiCall> participants = new CopyOnWriteArrayList<XsiCall>();

    public XsiConference() {
        super(ID_CONFEREENCE);
    }

    /**
     * Add a participant to the conference.
     *
     * @param call     participant added
     */
    public void addParticipant(XsiCall call) {
        participants.add(call);
    }

    /**
     * Remove and re-add the participant, moving it to the end of the list.
     *
     * @param call     participant updated
     */
    public void updateParticipant(XsiCall call) {
        // remove matches by call id, so passing a new object with an existing id replaces the
        // stored one and puts it at the end.
        participants.remove(call);
        participants.add(call);
    }

    /**
     * Remove a participant from the conference
     *
     * @param call     participant removed
     */
    public void removeParticipant(XsiCall call) {
        participants.remove(call);
    }

    public List<XsiCall> getParticipants() {
        // Hands out the list itself, not a copy, so changes made by callers change the conference.
        return participants;
    }

    @Override
    public boolean isConference() {
        return true;
    }

    @Override
    public String getName() {
        StringBuilder list = new StringBuilder();
        boolean isFirstContact = true;
        for (XsiCall part : participants) {
            if(isFirstContact) {
                isFirstContact = false;
            } else {
                list.append(", ");
            }
            // Example: one participant named "Ann" and one with an empty name and address
            // "sip:200@host" give "Ann, 200@host".
            String displayName = part.getName();
            if (!TextUtils.isEmpty(displayName)) {
                list.append(displayName);
            } else {
                String address = part.getAddress();
                if (!TextUtils.isEmpty(address)) {
                    address = address.replace("sip:", "").replace("tel:", "");
                }
                list.append(address);
            }
        }
        return list.toString();
    }

    @Override
    public String getAddress() {
        return "Conference";
    }

    public boolean hasParticipant(XsiCall call) {
        return participants.contains(call);
    }

    @Override
    public boolean hasCallControl() {
        // An empty list gives false; otherwise the first participant's flag decides for the whole
        // conference.
        return !participants.isEmpty() && participants.get(0) != null ? participants.get(0).hasCallControl() : false;
    }
}
