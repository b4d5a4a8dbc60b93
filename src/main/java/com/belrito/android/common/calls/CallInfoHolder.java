/*
 * Keeps current calls both in a map keyed by call id and in a list in insertion order; addCall and
 * removeCall update both together.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

public class CallInfoHolder
{
    private HashMap<Integer, Call> callsMap;

    private ArrayList<Call> callsList;

    public CallInfoHolder()
    {
        callsMap = new HashMap<Integer, Call>();

        callsList = new ArrayList<Call>();
    }

    public void addCall(Call call)
    {
        int callId = call.getId();

        // A second call with the same id replaces the map entry, but the list keeps both calls.
        callsMap.put(callId, call);

        callsList.add(call);
    }

    public void removeCall(int callId)
    {
        Call removedCall = callsMap.get(callId);

        callsMap.remove(callId);

        callsList.remove(removedCall);

    }

    public Call getCall(int callId)
    {
        return callsMap.get(callId);
    }

    public HashMap<Integer, Call> getCallsMap()
    {
        return callsMap;
    }

    /**
     * Both getters return the live collections held here.
     */
    public ArrayList<Call> getCallsList()
    {
        return callsList;
    }
}
