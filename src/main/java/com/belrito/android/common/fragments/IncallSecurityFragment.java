/*
 * Shows the in-call security panel, which has a security classification level with a picker for
 * changing it and the call recording buttons with a status bar. onViewCreated wires both parts
 * from the application's managers and registers this fragment as their listener. User taps go to
 * the managers, and the managers report results back through the listener callbacks. Each callback
 * posts its view changes to the UI thread and is ignored once the activity is gone or finishing.
 * The picker dialog is kept in a field so that any callback, or onDestroy, can close it.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.SpinnerListAdapter;
import com.belrito.android.common.adapter.SpinnerListItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.listener.CallRecordingEventListener;
import com.belrito.android.common.listener.SecurityClassificationEventListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class IncallSecurityFragment extends Fragment implements
        View.OnClickListener, CallRecordingEventListener,
        SecurityClassificationEventListener {

    private LinearLayout recordingControls;
    private LinearLayout recInfoBar;
    private TextView recInfoMessage;
    private ImageButton recBtn;
    private ImageButton stopBtn;

    private LinearLayout securityControls;
    private ImageView securityOverrideSpinner;
    private ThemedAlertDialog securityOverrideSpinnerDialog = null;
    private TextView callSecurityLevelText;
    private SecurityClassificationManager securityManager;

    /**
     * Gets the security manager in the constructor rather than in onCreateView, so onDestroy can
     * unregister even if no view was ever created.
     */
    public IncallSecurityFragment(){
        super();
        securityManager = ClientCommonApplication.getInstance().getSecurityClassificationManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.incall_security_layout, container, false);

        return v;
    }

    /**
     * Closes any open picker dialog first and then stops further classification callbacks before
     * the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        dismissSecurityOverrideSpinnerDialog();
        securityManager.removeSecurityClassificationEventListener();
        super.onDestroy();
    }

    /**
     * Security is set up before recording, and both look up views in the inflated layout, so they
     * must run after onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initSecurityClassification(view);
        initCallRecording(view);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * When classification is disabled, only the container is hidden: the level text and picker are
     * never looked up and no listener is registered.
     */
    private void initSecurityClassification(View v) {

        securityControls = (LinearLayout) v.findViewById(R.id.securityControls);

        if (!securityManager.isSecurityClassificationEnabled()) {
            securityControls.setVisibility(View.GONE);
        } else {
            this.securityOverrideSpinner = (ImageView) v.findViewById(R.id.securityOverrideSpinner);
            securityOverrideSpinner.setOnClickListener(this);
            callSecurityLevelText = (TextView) v.findViewById(R.id.callSecurityLevelText);

            // Starts from the manager's lowest level and overrides it with the current call's
            // level if a call exists, so with no call the lowest level is shown.
            String securityLevel = securityManager.getLowestSecurityLevel();
            Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
            if (currentCall != null) {
                securityLevel = currentCall.getSecurityLevel();
            }

            callSecurityLevelText.setText(securityLevel);
            updateSecurityLevelTextColor();
            securityManager.setSecurityClassificationEventListener(this);

        }
    }

    /**
     * A level change closes the picker, shows the new level and recolours it against the assigned
     * level.
     */
    @Override
    public void onSecurityClassificationLevelModified(final String newSecurityClassificationLevel) {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSecurityOverrideSpinnerDialog();
                    callSecurityLevelText.setText(newSecurityClassificationLevel);
                    updateSecurityLevelTextColor();
                }
            });
        }
    }

    /**
     * A failed change leaves the displayed level as it was and only closes the picker and shows a
     * short toast.
     */
    @Override
    public void onSecurityClassificationLevelModifyFailed() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSecurityOverrideSpinnerDialog();
                    Toast.makeText(getActivity(), R.string.security_classification_change_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The toast appears only if the picker was open, so the user sees that their pending choice
     * was overtaken, but the colour is refreshed either way.
     */
    @Override
    public void onSecurityClassificationUpdated() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(securityOverrideSpinnerDialog != null && securityOverrideSpinnerDialog.isShowing()){
                        dismissSecurityOverrideSpinnerDialog();
                        Toast.makeText(getActivity(), R.string.security_classification_updated, Toast.LENGTH_SHORT).show();
                    }
                    updateSecurityLevelTextColor();
                }
            });
        }
    }


    /**
     * Hides the whole security block once classification is switched off mid-call. Nothing here
     * shows it again.
     */
    @Override
    public void onSecurityClassificationDisabled() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSecurityOverrideSpinnerDialog();
                    Toast.makeText(getActivity(), R.string.security_classification_disabled, Toast.LENGTH_SHORT).show();
                    securityControls.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Safe to call repeatedly: it does nothing when no dialog was built or the dialog is already
     * closed.
     */
    private void dismissSecurityOverrideSpinnerDialog(){
        if(securityOverrideSpinnerDialog != null && securityOverrideSpinnerDialog.isShowing()){
            securityOverrideSpinnerDialog.dismiss();
        }
    }

    /**
     * Draws the level in the normal call-bar colour when it equals the assigned level and in red
     * otherwise, for example red after a temporary override. It does nothing when the fragment has
     * no context.
     */
    private void updateSecurityLevelTextColor() {
        Context context = getContext();
        if(context != null) {
            if (securityManager.getAssignedSecurityClassificationLevel().equals(callSecurityLevelText.getText())) {
                callSecurityLevelText.setTextColor(ContextCompat.getColor(context, R.color.call_bar_text_color));
            } else {
                callSecurityLevelText.setTextColor(ContextCompat.getColor(context, R.color.red));
            }
        }
    }

    /**
     * Both buttons start disabled and unselected, and only later recording callbacks enable them.
     */
    private void initCallRecording(View v) {

        recordingControls = (LinearLayout) v.findViewById(R.id.recordingControls);
        recInfoBar = (LinearLayout) v.findViewById(R.id.recordingInfo);
        recInfoMessage = (TextView) v.findViewById(R.id.recordingInfoMessage);

        recBtn = (ImageButton) v.findViewById(R.id.recBtn);
        recBtn.setOnClickListener(this);
        recBtn.setSelected(false);
        recBtn.setEnabled(false);

        stopBtn = (ImageButton) v.findViewById(R.id.stopBtn);
        stopBtn.setOnClickListener(this);
        stopBtn.setEnabled(false);

        // With recording off, the controls become INVISIBLE, so they keep their layout space,
        // while the info bar and message become GONE.
        if (!CallRecordingManager.getInstance().isCallRecordingEnabled()) {
            recordingControls.setVisibility(View.INVISIBLE);
            recInfoBar.setVisibility(View.GONE);
            recInfoMessage.setVisibility(View.GONE);
        } else {
            recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
            recBtn.setSelected(false);


            // Each mode only sets initial visibility: "always" hides all controls, the two
            // pause-capable modes hide the stop button, and "on-demand-user-start" shows it. An
            // unrecognised mode changes nothing.
            String mode = CallRecordingManager.getInstance().getMode();

            if ("always".equals(mode)) {
                recordingControls.setVisibility(View.GONE);
            } else if ("always-pause-resume".equals(mode)) {
                stopBtn.setVisibility(View.GONE);
            } else if ("on-demand".equals(mode)) {
                stopBtn.setVisibility(View.GONE);
            } else if ("on-demand-user-start".equals(mode)) {
                stopBtn.setVisibility(View.VISIBLE);
            }

            // Replays the started callback when recording was already running before this view
            // existed, so the buttons and info bar match the current state.
            if (CallRecordingManager.getInstance().isRecording()) {
                this.onRecordingStarted();
            }

            CallRecordingManager.getInstance().setCallRecordingEventListener(this);
        }
    }

    /**
     * Only the two on-demand modes are enabled here. "on-demand" shows the started drawable, and
     * "on-demand-user-start" shows the stopped drawable with stop disabled until recording begins.
     */
    @Override
    public void onRecordingEnabled() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String mode = CallRecordingManager.getInstance().getMode();

                    if ("on-demand".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("on-demand-user-start".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                        recBtn.setEnabled(true);
                        stopBtn.setVisibility(View.VISIBLE);
                        stopBtn.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * The selected state on the record button marks an active recording, which the pause callback
     * later clears. The info bar is shown in every mode, including "always".
     */
    @Override
    public void onRecordingStarted() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String mode = CallRecordingManager.getInstance().getMode();

                    if ("always".equals(mode)) {
                        recBtn.setVisibility(View.GONE);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("always-pause-resume".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setSelected(true);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("on-demand".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setSelected(true);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("on-demand-user-start".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setSelected(true);
                        stopBtn.setVisibility(View.VISIBLE);
                        stopBtn.setEnabled(true);

                    }

                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_recording);

                }
            });
        }
    }

    /**
     * Hides only the info bar. The message view keeps its visibility, and the record button is
     * left enabled so a new recording can be started.
     */
    @Override
    public void onRecordingStopped() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                    recBtn.setEnabled(true);
                    recBtn.setSelected(false);
                    stopBtn.setEnabled(false);

                    // Then we hide the info bar
                    recInfoBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Clearing the selected state makes the next tap resume. Stop is enabled so a paused recording
     * can still be ended, and the drawable is left unchanged.
     */
    @Override
    public void onRecordingPaused() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recBtn.setSelected(false);
                    recBtn.setEnabled(true);
                    stopBtn.setEnabled(true);
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_paused);
                }
            });
        }
    }

    /**
     * Both buttons stay disabled after a failure until another recording callback enables them
     * again.
     */
    @Override
    public void onRecordingActionFail() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recBtn.setEnabled(false);
                    stopBtn.setEnabled(false);
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_unavailable);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Builds the picker from the allowed levels, ticking the one equal to the current level
        // regardless of case. When the list is null or empty, no dialog opens.
        if (v == this.securityOverrideSpinner) {
            // Security override spinner
            final ArrayList<String> items = securityManager.getAllowedSecurityClassificationLevels();
            if (items != null && !items.isEmpty()) {
                ArrayList<SpinnerListItem> spinnerItems = new ArrayList<>();
                for (String item : items) {
                    SpinnerListItem spinnerItem = new SpinnerListItem(item);
                    if (securityManager.getCurrentSecurityClassificationLevel().equalsIgnoreCase(item)) {
                        spinnerItem.setChecked(true);
                    }
                    spinnerItems.add(spinnerItem);
                }
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
                ListView list = new ListView(getActivity());
                //Replaces the default divider
                list.setDivider(ContextCompat.getDrawable(getActivity(), R.color.listitem_divider_color));
                list.setDividerHeight(1);
                //Sets the cache color hint to the list background color
                list.setCacheColorHint(ContextCompat.getColor(getActivity(), R.color.listview_background));
                list.setAdapter(new SpinnerListAdapter(getActivity(), spinnerItems));
                builder.setTitle(R.string.change_my_classification_level)
                        .setContentView(list)
                        .setNegativeButton(R.string.cancel, null);

                // The dialog is built before the item listener is attached, so the listener can
                // close it through the shared field.
                securityOverrideSpinnerDialog = builder.build();
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dismissSecurityOverrideSpinnerDialog();
                        securityManager.modifySecurityClassificationLevel(items.get(position));
                    }
                });
                securityOverrideSpinnerDialog.show();
            }
        } else if (v == recBtn) {

            // Disables the button and shows a processing message until a callback reports the
            // result, so repeated taps cannot send several commands.
            recBtn.setEnabled(false);
            recInfoBar.setVisibility(View.VISIBLE);
            recInfoMessage.setVisibility(View.VISIBLE);
            recInfoMessage.setText(R.string.call_recording_processing);

            // Picks the action from the manager's state: not recording means start, recording and
            // paused means resume, and recording and not paused means pause. For example, a tap
            // during an active recording pauses it.
            if (!CallRecordingManager.getInstance().isRecording()) {
                CallRecordingManager.getInstance().startRecording();
            } else if (CallRecordingManager.getInstance().isPaused()) {
                CallRecordingManager.getInstance().resumeRecording();
            } else {
                CallRecordingManager.getInstance().pauseRecording();
            }
        } else if (v == stopBtn) {

            // Only the record button is disabled here, and onRecordingStopped re-enables it and
            // disables stop.
            recBtn.setEnabled(false);
            recInfoBar.setVisibility(View.VISIBLE);
            recInfoMessage.setVisibility(View.VISIBLE);
            recInfoMessage.setText(R.string.call_recording_processing);
            CallRecordingManager.getInstance().stopRecording();
        }
    }

    /**
     * Callbacks run their UI code only while this returns true, so no update is posted to a
     * detached or finishing activity.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }
}
