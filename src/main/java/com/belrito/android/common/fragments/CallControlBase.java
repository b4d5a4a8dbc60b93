/*
 * Abstract base for call control fragments. It reads camera and call-security flags from the
 * fragment arguments, forwards button clicks to a CallFunctionEventListener as function IDs, and
 * runs a 4-second hide timer that sends event 0 to the OnCallControlEventListener. Some function
 * IDs restart or stop that timer before the click is forwarded. Public methods such as
 * onCallQualityChanged, setCallClockTime and setShowSwapCamera store the new value in a field and
 * then call an abstract hook. Subclasses implement the hook, reading that field to draw their own
 * buttons.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.view.CallControlGridButton;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Base class for call control fragments.
 */
public abstract class CallControlBase extends BaseFragment implements View.OnClickListener {
    private static final String TAG = Log.getTagUI(CallControlBase.class);

    // Extras used to convey state
    public static final String EXTRA_HOLD             = "isOnHold";
    public static final String EXTRA_REMOTE_HOLD      = "isRemoteHold";
    public static final String EXTRA_MUTE             = "isMuted";
    public static final String EXTRA_SPEAKER          = "isSpeakerOn";
    public static final String EXTRA_TALK_FIRST       = "hasTransferTalkFirst";
    public static final String EXTRA_HAS_CALL_SECURITY = "EXTRA_HAS_CALL_SECURITY";
    public static final String EXTRA_TEST_CALL      = "isTestCall";
    public static final String EXTRA_CAN_ADD_VIDEO      = "EXTRA_CAN_ADD_VIDEO";
    public static final String EXTRA_HAS_MORE_THAN_ONE_CAMERA      = "EXTRA_HAS_MORE_THAN_ONE_CAMERA";
    public static final String EXTRA_CHAT_MESSAGE_COUNT = "EXTRA_CHAT_MESSAGE_COUNT";

    // Request codes used by activity
    public static final int ACTIVITY_REQUESTCODE_CLOSE        = 0;
    public static final int ACTIVITY_REQUESTCODE_SWAP_CAMERA = 1;

    /**
     * Comes from the fragment arguments. setShowSwapCamera combines it with the front-camera flag.
     */
    protected boolean hasMoreThanOneCamera;
    private ClientCommonApplication app;
    private boolean hasCallSecurity;
    private View securitySpacer;

    public interface OnCallControlEventListener {
        void onCallControlEvent(int id);
        void onCallControlSwapEvent(View view);
    }

    protected OnCallControlEventListener mCallControlEventListener;
    private CallFunctionEventListener    mCallFunctionEventListener;
    protected boolean isSwapCameraShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = ClientCommonApplication.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_control_fragment, container, false);
        return v;
    }

    protected abstract void update();

    protected abstract void rebuildGrid();

    protected abstract void updateAudioSourceUI(int audioSource, boolean bluetoothConnected, boolean isRinging);

    protected abstract void updateSwapCameraVisibility();

    protected abstract void enableCompleteTransfer(boolean enabled);

    protected abstract void enableHold(boolean enabled);

    protected abstract void enableMute(boolean enabled);

    protected abstract void enableSpeaker(boolean enabled);

    protected abstract void enableSwapCamera(boolean enabled);

    protected abstract void enableVideo(boolean enabled);

    protected abstract void enableVoiceOnly(boolean enabled);

    protected abstract void enableOverflow(boolean enabled);

    protected abstract void toggleSpeaker(boolean isOn);

    protected abstract void toggleHold(boolean isOn);

    protected abstract void toggleMute(boolean isOn);

    protected abstract void updateCallClock();

    protected abstract void updateCallQuality(int resId, int visibility);

    public abstract void updateMessageCount(int count);

    /**
     * Holds -1 until onCallQualityChanged first runs. It keeps the last raw quality value, so
     * subclasses can reapply it.
     */
    protected int lastCallQuality = -1;

    /**
     * Set by setCallClockTime just before updateCallClock, which subclasses implement to read this
     * value.
     */
    protected String lastKnownTime;

    protected RelativeLayout control_container;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // getBoolean returns false for a missing key, so absent extras mean one camera and no
            // call security.
            hasMoreThanOneCamera = getArguments().getBoolean(CallControlBase.EXTRA_HAS_MORE_THAN_ONE_CAMERA);
            hasCallSecurity = getArguments().getBoolean(CallControlBase.EXTRA_HAS_CALL_SECURITY);
        } else {
            hasMoreThanOneCamera = false;
            hasCallSecurity = false;
        }

        securitySpacer = view.findViewById(R.id.securitySpacer);
        // The call-security flag is known at this point, so the spacer is shown or hidden right
        // away.
        updateSecuritySpacerVisibility();

        control_container = (RelativeLayout) view.findViewById(R.id.control_container);

        // This posts only if hasHideTimer is already true. The field defaults to false until
        // setHasHideTimer is called.
        startHideTimer();

        super.onViewCreated(view, savedInstanceState);
    }

    public void updateSecuritySpacerVisibility() {
        securitySpacer.setVisibility(hasCallSecurity ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDetach() {
        // The timer is stopped on detach so that hideRunnable cannot reach the listener after the
        // fragment is detached.
        stopHideTimer();
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Grid buttons report their function ID through getFunction, while other views carry it as
        // an Integer tag. Views with neither are ignored.
        if (v instanceof CallControlGridButton) {
            CallControlGridButton button = (CallControlGridButton) v;
            int functionId = button.getFunction();

            switch (functionId) {
                // IDs 0 and 1 restart the 4-second countdown. IDs 2 and 13 stop it, so the
                // controls stay up until the timer is started again.
                case 0:
                case 1:
                    startHideTimer();
                    break;
                case 2:
                case 13:
                    stopHideTimer();
                    break;
                default:
                    break;
            }

            if (mCallFunctionEventListener != null) {
                mCallFunctionEventListener.onCallFunctionEvent(functionId);
            }
        } else {

            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {

                int functionId = (Integer) tag;
                switch (functionId) {
                    // ID 14 from a tagged view stops the timer.
                    case 14:
                        stopHideTimer();
                        break;
                    default:
                        break;
                }

                if (mCallFunctionEventListener != null) {
                    mCallFunctionEventListener.onCallFunctionEvent(functionId);
                }
            }
        }
    }

    public void onCallQualityChanged(int callQuality) {
        lastCallQuality = callQuality;
        int visibility = View.VISIBLE;
        int drawable_id = -1;
        // Qualities 0, 1 and 2 map to drawables call_quality_1 to call_quality_3. Any other value,
        // such as -1, passes drawable ID -1 with GONE, which hides the indicator.
        switch(callQuality) {
            case 0:
                drawable_id = R.drawable.call_quality_1;
                break;
            case 1:
                drawable_id = R.drawable.call_quality_2;
                break;
            case 2:
                drawable_id = R.drawable.call_quality_3;
                break;
            default:
                visibility = View.GONE;
                break;
        }
        updateCallQuality(drawable_id, visibility);
    }

    public void setCallClockTime(String time) {
        lastKnownTime = time;
        updateCallClock();
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, and
     * hideRunnable runs on that thread.
     */
    private Handler hideHandler = new Handler();
    // Asks the listener to close the controls once the hide delay has passed
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCallControlEventListener != null) {
                mCallControlEventListener.onCallControlEvent(0);
            }
        }
    };

    protected void startHideTimer() {
        // Cancelling first makes repeated calls restart the countdown instead of stacking posts.
        // For example, calls at 0 s and 3 s hide the controls at 7 s.
        stopHideTimer();
        if (hasHideTimer) {
            hideHandler.postDelayed(hideRunnable, 4000);
        }
    }

    protected void stopHideTimer(){
        hideHandler.removeCallbacks(hideRunnable);
    }

    protected boolean hasHideTimer;
    /**
     * Setting true starts the countdown at once. Setting false only cancels any pending hide,
     * because startHideTimer always stops first.
     */
    public void setHasHideTimer(boolean hasHideTimer) {
        this.hasHideTimer = hasHideTimer;
        startHideTimer();
    }

    public void setShowSwapCamera(boolean isFrontCamera) {
        // The swap-camera control is shown only when the camera is the front camera and the device
        // has more than one camera.
        isSwapCameraShown = isFrontCamera && hasMoreThanOneCamera;
        updateSwapCameraVisibility();
    }

    protected void setButtonEnabled(View button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            // Every button passed here routes its clicks through onClick. The enabled state is
            // copied only to direct children, one level deep.
            button.setOnClickListener(this);

            if (button instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) button;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    if (enabled != child.isEnabled()) {
                        child.setEnabled(enabled);
                    }
                }
            }
        }
    }

    public void setCallControlEventListener(OnCallControlEventListener listener) {
        mCallControlEventListener = listener;
    }

    public void setCallFunctionEventListener(CallFunctionEventListener listener) {
        mCallFunctionEventListener = listener;
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

}
