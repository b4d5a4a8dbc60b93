/*
 * Models one call from call-state strings: an id, a display name and address, an answer time, a
 * call-control flag and one of four states. setState maps the text states onto hold, resume,
 * alerting and remoteHold, and the is* queries read that same state. Equality and hashing use only
 * the call id.
 */
package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

public class XsiCall {
    /**
     * Matched ignoring case in setState; any other text leaves the state unchanged.
     */
    private static final String CALL_STATE_ACTIVE = "active";
    private static final String CALL_STATE_HELD = "held";
    private static final String CALL_STATE_REMOTE_HELD = "remote held";
    private static final String CALL_STATE_ALERTING = "alerting";

    /**
     * Internal state codes; a new call starts as ACTIVE.
     */
    private static final int ACTIVE = 1;
    private static final int HELD = 2;
    private static final int REMOTE_HOLD = 3;
    private static final int ALERTING = 4;

    private String callId;
    private String name;
    private String address;
    private long answerTime;
    private int state;
    private boolean hasCallControl;

    public XsiCall(String callId) {
        this.callId = "";
        this.name = "";
        this.address = "";
        // Stays Long.MAX_VALUE until setAnswerTime is called.
        this.answerTime = Long.MAX_VALUE;
        this.state = ACTIVE;
        this.callId = callId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Example: "HELD" matches CALL_STATE_HELD ignoring case and calls hold(); an unrecognised or
     * null string matches no branch, so the previous state is kept.
     */
    public void setState(String state) {
        if (CALL_STATE_ACTIVE.equalsIgnoreCase(state)) {
            resume();
        } else if (CALL_STATE_HELD.equalsIgnoreCase(state)) {
            hold();
        } else if (CALL_STATE_REMOTE_HELD.equalsIgnoreCase(state)) {
            remoteHold();
        } else if (CALL_STATE_ALERTING.equalsIgnoreCase(state)) {
            alerting();
        }
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * A remote hold also counts as held, so this is true for both HELD and REMOTE_HOLD, while
     * isRemotelyHeld tells them apart.
     */
    public boolean isHeld() {
        return state == REMOTE_HOLD || state == HELD;
    }

    public boolean isRemotelyHeld() {
        return state == REMOTE_HOLD;
    }

    public boolean isAlerting() {
        return state == ALERTING;
    }

    public boolean isActive() {
        return state == ACTIVE;
    }

    public void hold() {
        state = HELD;
    }

    public void resume() {
        state = ACTIVE;
    }

    public void alerting() {
        state = ALERTING;
    }

    public void remoteHold() {
        state = REMOTE_HOLD;
    }

    /**
     * Plain calls answer false; XsiConference overrides this to return true.
     */
    public boolean isConference() {
        return false;
    }

    public void setCallControl(boolean enabled) {
        hasCallControl = enabled;
    }

    public boolean hasCallControl() {
        return hasCallControl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XsiCall)) {
            return false;
        }
        XsiCall lhs = ((XsiCall) o);
        // Only the call id is compared, so objects with the same id are equal even if their name,
        // address or state differ; XsiConference's list lookups and removals depend on this.
        return  isFieldEqual(callId, lhs.callId);
    }

    /**
     * Null and empty count as the same value; otherwise plain String equality decides.
     */
    private boolean isFieldEqual(String thisField, String otherField) {
        return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField))
                || (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
    }

    @Override
    public int hashCode() {
        // Adds a fixed seed to the call id's hash, in step with equals, which also looks only at
        // the id.
        int hashCode = 6887;
        // Please make absolutely sure this is a unique value.
        hashCode += callId.hashCode();
        return hashCode;
    }
}
