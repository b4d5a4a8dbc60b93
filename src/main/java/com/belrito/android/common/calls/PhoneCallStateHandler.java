/*
 * Registers with the platform TelephonyManager for call-state and service-state changes and keeps
 * two flags from them. The flags are updated before each call-state change is forwarded to the
 * added listeners. Both flags stay false until the first callback.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallStateHandler {
	private static final String TAG = "TelephoneCallStateHandler";
	private List<TelephonyStateListener> listeners = new ArrayList<TelephonyStateListener>();
	private TelephonyManager telephonyManager;
	private PhoneStateListener listener = new DefaultPhoneStateListener();
	private boolean isPhoneCallInProgress;
	private boolean canCallEmergencyNumbers;	
	
	private class DefaultPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(TAG, "CALL_STATE_IDLE");
				isPhoneCallInProgress = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(TAG, "CALL_STATE_OFFHOOK");
				isPhoneCallInProgress = true;
				break;
			// Ringing leaves isPhoneCallInProgress unchanged, so a ring during an active call
			// keeps it true.
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d(TAG, "CALL_STATE_RINGING");
				break;
			default:
			}			
			// Forwarded for every state, including unknown ones, after the flag is set, so
			// listeners already see the new value.
			for(TelephonyStateListener listener : listeners){
				listener.onCallStateChanged(state, incomingNumber);
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
            int state = serviceState.getState();
            // True only in service or emergency-only; out of service or powered off gives false.
            canCallEmergencyNumbers = ServiceState.STATE_IN_SERVICE == state || ServiceState.STATE_EMERGENCY_ONLY == state;
        }
	}
	
	public PhoneCallStateHandler(Context ctx) {
		telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);		
		// Registration happens in the constructor; there is no unregister here, so updates
		// continue for the object's life.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);		
	}
	
	public void addListener(TelephonyStateListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(TelephonyStateListener listener){
		listeners.remove(listener);
	}
	
	public boolean isPhoneCallInProgress() {
		return isPhoneCallInProgress;
	}
	
	public boolean canCallEmergencyNumbers() {
        return canCallEmergencyNumbers;
    }
}
