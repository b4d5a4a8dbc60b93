package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Contains the Call Center agent parameters of the User: the agent's ACD state,
 * unavailable code and the call center queues the agent is joined to.
 * 
 */
public class CallCenterData implements Cloneable {

	private String agentACDState;

	private String agentUnavailableCode;

	private ArrayList<CallCenterQueueData> callCenterQueues = new ArrayList<CallCenterQueueData>();

	/**
	 * Never null: it starts non-null, and the setter replaces a null argument with an empty codes
	 * object.
	 */
	private CallCenterUnavailableCodesData unavailableCodesData = new CallCenterUnavailableCodesData();

	/**
	 * @return "Sign-In", "Sign-Out", "Available", "Unavailable" or "Wrap-Up".
	 */
	public String getAgentACDState() {
		return agentACDState;
	}

	public void setAgentACDState(String agentACDState) {
		this.agentACDState = agentACDState;
	}

	public String getAgentUnavailableCode() {
		return agentUnavailableCode;
	}

	public void setAgentUnavailableCode(String agentUnavailableCode) {
		this.agentUnavailableCode = agentUnavailableCode;
	}

	public ArrayList<CallCenterQueueData> getCallCenterQueues() {
		return callCenterQueues;
	}

	public void setCallCenterQueues(ArrayList<CallCenterQueueData> callCenterQueues) {
		// Stores the given list as is, without copying it.
		this.callCenterQueues = callCenterQueues;
	}

	public CallCenterUnavailableCodesData getUnavailableCodesData() {
		return unavailableCodesData;
	}

	public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
		this.unavailableCodesData = unavailableCodesData != null ? unavailableCodesData
				: new CallCenterUnavailableCodesData();
	}

	/**
	 * A copy whose queues can be changed without changing this one's.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		CallCenterData copy = (CallCenterData) super.clone();
		// super.clone() would share the queue list, so a new list of cloned queues lets the copy's
		// queues change on their own. The unavailable codes data stays shared with this object.
		copy.callCenterQueues = new ArrayList<CallCenterQueueData>();
		for (CallCenterQueueData queue : callCenterQueues) {
			copy.callCenterQueues.add((CallCenterQueueData) queue.clone());
		}
		return copy;
	}
}
