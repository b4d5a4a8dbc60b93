/*
 * Shows the phone layout of the in-call controls. It puts its own layout into the container
 * inherited from CallControlBase, wires up a PhoneCallControlGrid and a swap-camera button, and
 * maps call state onto grid buttons by index: 0 mute, 1 hold, 2 speaker, 13 overflow, 18 message
 * count. update() reads call state from the fragment arguments and reapplies the cached speaker
 * state. Background calls are kept in a map keyed by call id and are re-added to
 * waiting_calls_layout whenever a view exists. Most methods dereference views found in
 * onViewCreated, so they expect it to have run first.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.PhoneCallControlGrid;

import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

@SuppressWarnings("ALL")
public class PhoneCallControlFragment extends CallControlBase implements View.OnClickListener {

    public PhoneCallControlFragment() {
    }

    /**
     * Keyed by call id. The map outlives the fragment's view, so its BackgroundCall views are
     * reused when the view is recreated. updateBackgroundCall clears it first, so it holds at most
     * one entry.
     */
    private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<>();
    private RelativeLayout btn_swap_camera;

    private PhoneCallControlGrid callControlGrid;
    private TextView callClock;
    private ImageView call_quality;
    /**
     * These three fields cache the latest speaker button state from updateAudioSourceUI, so
     * update() can push it to the grid again.
     */
    private int speakerIcon = R.drawable.call_btn_speaker;
    private boolean isSpeakerToggle = true;
    private boolean isSpeakerEnabled= true;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The container is emptied first, so creating the view again replaces the control layout
        // instead of adding a second copy.
        View controlView = getLayoutInflater(savedInstanceState).inflate(R.layout.phone_call_control_fragment, null, false);
        control_container.removeAllViews();
        control_container.addView(controlView);

        // control grid initialization
        callControlGrid = (PhoneCallControlGrid) rootView.findViewById(R.id.callControlGrid);
        callControlGrid.setOnClickListener(this);
        // phone specific stuff
        btn_swap_camera = (RelativeLayout) rootView.findViewById(R.id.btn_swap_camera);
        btn_swap_camera.setVisibility(hasMoreThanOneCamera? View.VISIBLE : View.GONE);
        btn_swap_camera.setOnClickListener(this);
        callClock = (TextView) rootView.findViewById(R.id.call_clock);
        // The clock and quality are restored from the base class's last values, because events may
        // have arrived while no view existed.
        callClock.setText(lastKnownTime);
        call_quality = (ImageView) rootView.findViewById(R.id.call_quality);
        onCallQualityChanged(lastCallQuality);
        update();
    }

    @Override
    public void onDestroyView() {
        // remove any background views
        LinearLayout bg_layout = (LinearLayout) this.getView().findViewById(R.id.waiting_calls_layout);
        bg_layout.removeAllViews();
        super.onDestroyView();
    }

    public void onClick(View v) {
    	// Only the swap-camera button is handled here. It restarts the hide timer and sends event
    	// code 1, and every other click goes to the base class.
    	if (v == btn_swap_camera) {
            startHideTimer();
            if (mCallControlEventListener != null) {
                // 1: swap camera event
                mCallControlEventListener.onCallControlEvent(1);
            }
    	} else {
    		super.onClick(v);
    	}
    }

    @Override
    public void rebuildGrid() {}

    @Override
    public void update() {
        // Keys that are missing default to false or 0. Without arguments, only the background
        // calls are refreshed.
        Bundle extras = getArguments();
        if (extras != null) {
            final boolean isMuted = extras.getBoolean("isMuted");
            toggleMute(isMuted);

            final boolean isSpeakerOn = extras.getBoolean("isSpeakerOn");
            toggleSpeaker(isSpeakerOn);

            final boolean hasTransferTalkFirst = extras.getBoolean("hasTransferTalkFirst");
            final boolean isTestCall = extras.getBoolean("isTestCall");

            final int messageCount = extras.getInt("EXTRA_CHAT_MESSAGE_COUNT");
            callControlGrid.setButtonIcon(2, speakerIcon);
            callControlGrid.setButtonToggle(2, isSpeakerToggle);
            callControlGrid.setButtonEnabled(2, isSpeakerEnabled);
            callControlGrid.setButtonCount(18, messageCount);
            callControlGrid.setTransferTalkFirst(hasTransferTalkFirst);

            // A local hold disables mute, speaker and swap camera. For example, with isOnHold true
            // and isRemoteHold false, hold stays enabled and transfer talk-first is disabled.
            final boolean isOnHold = extras.getBoolean("isOnHold");
            toggleHold(isOnHold);
            enableMute(!isOnHold);
            enableSpeaker(!isOnHold);
            enableSwapCamera(!isOnHold);
            // local hold, Test Call or no remote held cases
            if (!isTestCall) {
                final boolean isRemoteHold = extras.getBoolean("isRemoteHold");
                enableHold(!isRemoteHold);
                callControlGrid.enableTransferTalkFirst(!isOnHold && !isRemoteHold);
            } else {
                enableHold(false);
            }
        }
        updateBackgroundCalls();
    }

    public void toggleHold(boolean isHold) {
    	callControlGrid.setButtonSelected(1, isHold);
    }

    public void enableHold(boolean isEnable) {
        callControlGrid.setButtonEnabled(1, isEnable);
    }

    public void toggleMute(boolean isMuted) {
    	callControlGrid.setButtonSelected(0, isMuted);
    }

    public void enableMute(boolean isEnable) {
        callControlGrid.setButtonEnabled(0, isEnable);
    }

    public void toggleSpeaker(boolean isSpeaker) {
    	callControlGrid.setButtonSelected(2, isSpeaker);
    }

    public void enableSpeaker(boolean isEnable) {
        callControlGrid.setButtonEnabled(2, isEnable);
    }

    @Override
    protected void enableVideo(boolean isEnable) {}

    @Override
    protected void enableVoiceOnly(boolean isEnable) {}

    public void enableOverflow(boolean enabled) {
        callControlGrid.setButtonEnabled(13, enabled);
    }

    public void enableSwapCamera(boolean isEnable) {
        setButtonEnabled(btn_swap_camera, isEnable);
    }

    public void enableCompleteTransfer(boolean isEnable) {
        callControlGrid.enableTransferTalkFirst(isEnable);
	}

    private void updateBackgroundCalls() {
    	// getView() is null once the view is destroyed. The map is kept, so the calls reappear on
    	// the next update.
    	if (this.getView() != null) {
	    	LinearLayout bg_layout = (LinearLayout) this.getView().findViewById(R.id.waiting_calls_layout);
	        bg_layout.removeAllViews();
	        final Iterator<Integer> itr = backgroundCallsHashMap.keySet().iterator();
	        // HashMap order is unspecified. The layout is made visible only if there is at least
	        // one entry, and this method never hides it again.
	        while(itr.hasNext()) {
	            final int callId = itr.next();
	            BackgroundCall viewHold = backgroundCallsHashMap.get(callId);
	            bg_layout.addView(viewHold);
	            bg_layout.setVisibility(View.VISIBLE);
	        }
    	}
    }

    public void updateBackgroundCall(Call call) {
        // The entry is replaced rather than added to, so passing null removes the shown background
        // call.
        backgroundCallsHashMap.clear();
        if (call != null) {
            backgroundCallsHashMap.put(call.getId(), createBackgroundView(call));
        }
        updateBackgroundCalls();
    }

    /**
     * Built with the activity as context. The view's tag is the call id, and its click hands the
     * view itself to the listener's swap event.
     */
    private BackgroundCall createBackgroundView(final Call call) {
        BackgroundCall backgroundCall= new BackgroundCall(this.getActivity());
        backgroundCall.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber());
        backgroundCall.setTag(call.getId());
        backgroundCall.setChatBean(ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getChatBeanForCall(call));
        backgroundCall.refreshAvatarView();
		backgroundCall.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (mCallControlEventListener != null) {
				    mCallControlEventListener.onCallControlSwapEvent(v);
                }
    			
    		}
		});
        return backgroundCall;
    }
    
    /**
     * A resId of -1 keeps the current image and changes only the visibility.
     */
    protected void updateCallQuality(int resId, int visibility) {
        if (resId != -1) {
            call_quality.setImageResource(resId);
        }
        call_quality.setVisibility(visibility);
    }

    protected void updateCallClock() {
        // callClock is null before onViewCreated. The time is still shown later, because
        // onViewCreated reads lastKnownTime.
        if (callClock != null) {
            callClock.setText(lastKnownTime);
        }
    }

	@Override
	protected void updateSwapCameraVisibility() {}

    @Override
    public void updateToolbar(){}

    @Override
    public void updateAudioSourceUI(int res,boolean isSelected, boolean isEnabled) {
        // The values are cached before being applied, so a later update() with arguments does not
        // lose them.
        speakerIcon = res;
        isSpeakerToggle = isSelected;
        isSpeakerEnabled = isEnabled;
        callControlGrid.setButtonIcon(2, res);
        callControlGrid.setButtonToggle(2, isSelected);
        callControlGrid.setButtonEnabled(2, isEnabled);
    }

    @Override
    public void updateMessageCount(int count) {
        callControlGrid.setButtonCount(18, count);
    }

}
