/*
 * Tablet call controls: inflates a grid layout into the base class's container and turns call
 * state from the fragment arguments into selected and enabled states of grid buttons, which are
 * addressed by index. It also runs the transfer-complete and swap-camera buttons, the call clock
 * and the call-quality icon. update() relies on the views found in onViewCreated, so it must not
 * run before that. Speaker icon, toggle and enabled state are cached in fields, so update() can
 * re-apply what updateAudioSourceUI last set.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.view.TabletCallControlGrid;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TabletCallControlFragment extends CallControlBase implements View.OnClickListener {

    private TabletCallControlGrid callControlGrid;

    private Button btn_transfer_complete;

    private RelativeLayout btn_swap_camera;

    private TextView callClock;

    private ImageView call_quality;

    /**
     * Last speaker-slot icon, toggle mode and enabled state from updateAudioSourceUI, re-applied
     * on each update().
     */
    private int speakerIcon = R.drawable.call_btn_speaker;

    private boolean isSpeakerToggle = true;

    private boolean isSpeakerEnabled = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View mainView = getLayoutInflater(savedInstanceState).inflate(
                R.layout.tablet_call_control_fragment, null, false);
        // The base container's previous contents are replaced by this layout.
        control_container.removeAllViews();
        control_container.addView(mainView);

        callControlGrid = (TabletCallControlGrid) view.findViewById(R.id.callControlGrid);
        callControlGrid.setOnClickListener(this);

        btn_transfer_complete = (Button) view.findViewById(R.id.btn_transfer_complete);
        btn_transfer_complete.setTag(Integer.valueOf(9));
        btn_transfer_complete.setOnClickListener(this);

        btn_swap_camera = (RelativeLayout) view.findViewById(R.id.btn_swap_camera);
        // Shown only when the device has more than one camera and the base class allows the swap
        // button.
        btn_swap_camera.setVisibility((hasMoreThanOneCamera && isSwapCameraShown ? View.VISIBLE
                : View.GONE));
        btn_swap_camera.setOnClickListener(this);

        callClock = (TextView) view.findViewById(R.id.call_clock);
        // Clock and quality show the last values the base class holds, so a recreated view starts
        // current.
        callClock.setText(lastKnownTime);

        call_quality = (ImageView) view.findViewById(R.id.call_quality);
        onCallQualityChanged(lastCallQuality);

        update();
    }

    public void onClick(View v) {
        // Swap camera is handled here and sends event code 1 to the listener; every other click
        // goes to the base class.
        if (v == btn_swap_camera) {
            startHideTimer();
            if (mCallControlEventListener != null) {
                mCallControlEventListener.onCallControlEvent(1);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void rebuildGrid() {
        // Runs on the UI thread, and only while attached, so other threads may call it.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (callControlGrid != null) {
                    callControlGrid.rebuild();
                }
            }
        });
    }

    /**
     * Reads all call state from the fragment arguments; with no arguments nothing changes.
     */
    @Override
    public void update() {
        Bundle args = getArguments();
        if (args != null) {

            boolean isMuted = args.getBoolean("isMuted");
            toggleMute(isMuted);

            boolean isSpeakerOn = args.getBoolean("isSpeakerOn");
            toggleSpeaker(isSpeakerOn);

            boolean hasTransferTalkFirst = args.getBoolean("hasTransferTalkFirst");
            boolean isTestCall = args.getBoolean("isTestCall");

            // speaker button
            callControlGrid.setButtonIcon(2, speakerIcon);
            // Stored audio-source state is re-applied to slot 2, the slot the speaker methods use.
            callControlGrid.setButtonToggle(2, isSpeakerToggle);
            callControlGrid.setButtonEnabled(2, isSpeakerEnabled);

            setTransferTalkFirst(hasTransferTalkFirst);

            boolean isOnHold = args.getBoolean("isOnHold");
            boolean canAddVideo = args.getBoolean("EXTRA_CAN_ADD_VIDEO");

            // first update everything
            toggleHold(isOnHold);

            // regardless if remote or local hold, we cannot interact with
            // speaker/mute buttons
            enableMute(!isOnHold);
            // Hold overrides the speaker enabled state set just above: while on hold slot 2 is
            // disabled whatever updateAudioSourceUI stored.
            enableSpeaker(!isOnHold);
            enableVideo(!isOnHold && canAddVideo);
            enableVoiceOnly(!isOnHold);
            enableSwapCamera(!isOnHold);

            // Example: not a test call, local hold false, remote hold true gives hold disabled and
            // transfer disabled. On a test call hold is always disabled and the transfer button's
            // enabled state is left as it was.
            if (!isTestCall) {
                boolean isRemoteHold = args.getBoolean("isRemoteHold");
                enableHold(!isRemoteHold);
                enableTransferTalkFirst(!(isOnHold || isRemoteHold));
            } else {
                enableHold(false);
            }
        }

    }

    // hold button
    public void toggleHold(boolean isOnHold) {
        callControlGrid.setButtonSelected(1, isOnHold);
    }

    public void enableHold(boolean isEnabled) {
        callControlGrid.setButtonEnabled(1, isEnabled);
    }

    // mute button
    public void toggleMute(boolean isMuted) {
        callControlGrid.setButtonSelected(0, isMuted);
    }

    public void enableMute(boolean isEnabled) {
        callControlGrid.setButtonEnabled(0, isEnabled);
    }

    // speaker button
    public void toggleSpeaker(boolean isSpeakerOn) {
        callControlGrid.setButtonSelected(2, isSpeakerOn);
    }

    public void enableSpeaker(boolean isEnabled) {
        callControlGrid.setButtonEnabled(2, isEnabled);
    }

    // add video button
    protected void enableVideo(boolean isEnabled) {
        // On test calls the video button also needs the configuration's test-call add/remove video
        // setting; other calls ignore it.
        boolean isTestCall = getArguments().getBoolean("isTestCall");

        if (isTestCall) {
            isEnabled = isEnabled
                    && ClientCommonApplication.getInstance().getUCConfiguration()
                            .isTestCallsAddRemoveVideoEnabled();
        }

        callControlGrid.setButtonEnabled(3, isEnabled);
    }

    // voice only button
    protected void enableVoiceOnly(boolean isEnabled) {
        boolean isTestCall = getArguments().getBoolean("isTestCall");

        if (isTestCall) {
            isEnabled = isEnabled
                    && ClientCommonApplication.getInstance().getUCConfiguration()
                            .isTestCallsAddRemoveVideoEnabled();
        }

        // Voice-only uses slot 12 and the same test-call rule as the video slot.
        callControlGrid.setButtonEnabled(12, isEnabled);
    }

    public void updateMessageCount(int totalCount) {

    }
    
    // overflow button
    @Override
    public void enableOverflow(boolean isEnabled) {
        callControlGrid.setButtonEnabled(13, isEnabled);
    }

    public void enableSwapCamera(boolean isEnabled) {
        // Swap camera is a separate view, not a grid slot, so the base helper is used.
        setButtonEnabled(btn_swap_camera, isEnabled);
    }

    public void updateToolbar() {

    }

    public void enableCompleteTransfer(boolean isEnabled) {
        enableTransferTalkFirst(isEnabled);
    }

    @Override
    protected void updateCallQuality(int resId, int visibility) {
        // A resource id of -1 keeps the current image and only changes visibility.
        if (resId != -1) {
            call_quality.setImageResource(resId);
        }
        call_quality.setVisibility(visibility);
    }

    @Override
    protected void updateCallClock() {
        // Null until onViewCreated has run, so clock ticks before then are skipped.
        if (callClock != null) {
            callClock.setText(lastKnownTime);
        }
    }

    @Override
    public void updateAudioSourceUI(int iconId, boolean isButtonToggle, boolean isButtonEnabled) {
        // Cached first so a later update() re-applies the same speaker state.
        this.speakerIcon = iconId;
        this.isSpeakerToggle = isButtonToggle;
        this.isSpeakerEnabled = isButtonEnabled;

        callControlGrid.setButtonIcon(2, iconId);
        callControlGrid.setButtonToggle(2, isButtonToggle);
        callControlGrid.setButtonEnabled(2, isButtonEnabled);
    }

    @Override
    protected void updateSwapCameraVisibility() {
        boolean isSwapCameraEnable = hasMoreThanOneCamera && isSwapCameraShown;

        if (btn_swap_camera != null) {
            // INVISIBLE here keeps the button's layout space, unlike the GONE used when the view
            // is created.
            btn_swap_camera.setVisibility(!isSwapCameraEnable ? View.INVISIBLE : View.VISIBLE);
        }

    }

    public void setTransferTalkFirst(boolean hasTransferTalkFirst) {
        // GONE removes the transfer-complete button from the layout when no talk-first transfer is
        // in progress.
        btn_transfer_complete.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
    }

    public void enableTransferTalkFirst(boolean enable) {
        btn_transfer_complete.setEnabled(enable);
    }

}
