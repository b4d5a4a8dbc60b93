/*
 * Shows the calls that XsiCallManager tracks. onViewCreated binds the views, sets up the
 * IncallGrid from the XsiCallFunctionManager singleton, registers this fragment as the manager's
 * UI listener and draws once; onDestroyView unregisters it. Each manager callback except the clock
 * funnels into update(), which redraws the current call, the background-call row and the grid. The
 * New call and hangup buttons and the grid all reach onCallFunctionEvent as integer codes, which
 * it maps to manager actions or to CommunicationActivity requests. A transfer made while a
 * background call exists first asks in a dialog which target to use.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The call page of the calls that XSI controls ({@link XsiCallManager}): the current call and the
 * background call, and the controls of {@link XsiCallFunctionManager}. Shown by
 * {@link CommunicationFragment#handleXsiCall()}; it follows XsiCallManager's calls while it is there.
 */
public class XsiCallFragment extends BaseFragment implements XsiCallEventsListener,
        CallFunctionEventListener, View.OnClickListener {

    /**
     * Prefixed to every log message from this fragment.
     */
    private static final String SUB_TAG = "[xsi-call-fragment] ";
    private static final String TAG = Log.getTagUI(XsiCallFragment.class);

    /**
     * Fetched in onViewCreated; onClick, onDestroyView and the callbacks rely on the view having
     * been created.
     */
    private XsiCallManager xsiCallManager;
    private TextView tv_displayName;
    private TextView tv_displayNumber;
    private TextView tv_callStatus;
    private TextView tv_callClock;
    private LinearLayout waiting_calls_layout;
    private IncallGrid incallGrid;
    /**
     * Kept so that the click handler and onDestroyView can dismiss it; it is replaced each time
     * the options are shown.
     */
    private ThemedAlertDialog transferOptionsDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        xsiCallManager = ClientCommonApplication.getInstance().getXsiCallManager();
        tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
        tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
        tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
        waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
        incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
        // The grid takes its buttons from the shared XsiCallFunctionManager, whose visible set
        // update() changes later.
        incallGrid.initView(XsiCallFunctionManager.getInstance());
        incallGrid.setCallFunctionEventListener(this);
        // INVISIBLE keeps the chat area's space, so the layout does not shift.
        view.findViewById(R.id.chat_layout).setVisibility(View.INVISIBLE);
        // the overflow's place holds New call
        ImageButton newCall = (ImageButton) view.findViewById(R.id.callOverflow);
        newCall.setImageResource(R.drawable.call_btn_add);
        newCall.setContentDescription(getString(R.string.new_call));
        // onClick unboxes this tag as the function code; case 5 of onCallFunctionEvent then asks
        // the activity for a new XSI call.
        newCall.setTag(Integer.valueOf(5));
        newCall.setOnClickListener(this);
        View hangup = view.findViewById(R.id.btn_call_hangup);
        // Code 14 maps to endCall in onCallFunctionEvent.
        hangup.setTag(Integer.valueOf(14));
        hangup.setOnClickListener(this);
        // Registered before the first update so that any change after it triggers a redraw.
        xsiCallManager.setUIListener(this);
        update();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views go away, and an open transfer dialog is closed so it does
        // not outlive this page.
        xsiCallManager.removeUIListener();
        if (transferOptionsDialog != null) {
            transferOptionsDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Both views given this listener carry Integer tags (5 and 14), so the cast and unboxing
        // hold.
        onCallFunctionEvent((Integer) v.getTag());
    }

    @Override
    public void onCallFunctionEvent(int function) {
        Log.d(TAG, SUB_TAG + "onCallFunctionEvent() " + function);
        Activity activity = getActivity();
        // Events are ignored when there is no call, or when the fragment is not in a
        // CommunicationActivity; a detached fragment has a null activity, which fails the
        // instanceof check.
        if (!xsiCallManager.hasCall() || !(activity instanceof CommunicationActivity)) {
            return;
        }
        CommunicationActivity communicationActivity = (CommunicationActivity) activity;
        // Read once here; only cases 8 and 9 use it.
        XsiCall backgroundCall = xsiCallManager.getBackgroundCall();
        switch (function) {
            case 1:
                // update() then shows grid button 1 as selected and retitled according to the
                // current call's held state.
                xsiCallManager.toggleHold();
                break;
            case 5:
                communicationActivity.requestNewXsiCall();
                break;
            case 6:
                // Tapping the background-call row in update() calls swap too.
                xsiCallManager.swap();
                break;
            case 7:
                xsiCallManager.merge();
                break;
            case 8:
                // a call in progress joins the conference in the background, else one is called in
                if (backgroundCall != null && backgroundCall.isConference()) {
                    xsiCallManager.addParticipant();
                } else {
                    communicationActivity.requestXsiConference();
                }
                break;
            case 9:
                // With no background call there is nothing to choose between, so the activity is
                // asked straight away for a transfer target.
                if (backgroundCall == null) {
                    communicationActivity.requestXsiTransfer();
                } else {
                    showTransferOptions(communicationActivity, backgroundCall);
                }
                break;
            case 10:
                // Unlike case 8, this always asks the activity and never adds to an existing
                // conference.
                communicationActivity.requestXsiConference();
                break;
            case 14:
                xsiCallManager.endCall();
                break;
            // Any other grid code does nothing on this page.
            default:
                break;
        }
    }

    /** Transfer to the background call, or to a new number. */
    private void showTransferOptions(final CommunicationActivity activity, XsiCall backgroundCall) {
        ArrayList<DialogListItem> orders = new ArrayList<DialogListItem>();
        // Each item carries a CallFragment command constant, and the click handler branches on
        // that constant, not on the position.
        orders.add(new DialogListItem(getString(R.string.transfer_to_user, displayName(backgroundCall)),
                CallFragment.CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
        orders.add(new DialogListItem(getString(R.string.transfer_to_new),
                CallFragment.CALLOPTION_ITEM_TRANSFER_TO_NEW));
        final DialogListAdapter adapter = new DialogListAdapter(activity, orders);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.transfer).setContentView(list).setCancelable(true)
                .setCanceledOnTouchOutside(true);
        // Stored before the click listener is set, because the handler dismisses the dialog
        // through this field.
        transferOptionsDialog = builder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.getItem(position).getCommand() == CallFragment.CALLOPTION_ITEM_TRANSFER_TO_EXISTING) {
                    // Transfers to the background call named in the first item; any other choice
                    // asks the activity for a new transfer target.
                    xsiCallManager.startTransferToBackgroundCall();
                } else {
                    activity.requestXsiTransfer();
                }
                transferOptionsDialog.dismiss();
            }
        });
        transferOptionsDialog.show();
    }

    private static String displayName(XsiCall call) {
        // Falls back to the address when the name is null or empty.
        return TextUtils.isEmpty(call.getName()) ? call.getAddress() : call.getName();
    }

    /** Shows XsiCallManager's current and background call and the controls that fit them. */
    private void update() {
        // The redraw is handed to runOnUiThreadIfAttached rather than run directly from the
        // manager's callback.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                XsiCall currentCall = xsiCallManager.getCurrentCall();
                XsiCall backgroundCall = xsiCallManager.getBackgroundCall();
                // With no current call, or after the view is gone, the previous display is left as
                // it is.
                if (currentCall == null || getView() == null) {
                    return;
                }
                tv_displayName.setText(displayName(currentCall));
                // A conference shows no number line.
                tv_displayNumber.setText(currentCall.isConference() ? "" : currentCall.getAddress());
                // Held takes precedence over alerting, and an active call shows an empty status.
                if (currentCall.isHeld()) {
                    tv_callStatus.setText(R.string.onhold_uppercase);
                } else if (currentCall.isAlerting()) {
                    tv_callStatus.setText(R.string.ringing);
                } else {
                    tv_callStatus.setText("");
                }
                // The row is rebuilt from scratch on each update, so there is never more than one
                // BackgroundCall view.
                waiting_calls_layout.removeAllViews();
                waiting_calls_layout.setVisibility(backgroundCall == null ? View.GONE : View.VISIBLE);
                if (backgroundCall != null) {
                    BackgroundCall backgroundCallView = new BackgroundCall(getActivity());
                    backgroundCallView.setCurrentInfo(displayName(backgroundCall), backgroundCall.getAddress(),
                            backgroundCall.isHeld() ? BackgroundCall.STATE_HELD : BackgroundCall.STATE_ACTIVE);
                    backgroundCallView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            xsiCallManager.swap();
                        }
                    });
                    waiting_calls_layout.addView(backgroundCallView);
                }
                // The three flags are: a conference exists, a background call exists, and the
                // current call is not alerting. The grid is rebuilt afterwards, and button 1's
                // state is set after the rebuild.
                XsiCallFunctionManager.getInstance().updateVisibleFunctions(xsiCallManager.hasConference(),
                        backgroundCall != null, !currentCall.isAlerting());
                incallGrid.rebuild();
                // Button 1 is the hold button that case 1 toggles; its selection and title follow
                // the current call.
                incallGrid.setButtonSelected(1, currentCall.isHeld());
                incallGrid.setButtonTitle(1, currentCall.isHeld() ? R.string.btn_call_resume_value
                        : R.string.btn_call_hold_value);
            }
        });
    }

    @Override
    public void onCallsUpdated(XsiCall updatedCall, XsiCall terminatedCall) {
        update();
    }

    @Override
    public void onHoldStateChanged(XsiCall activeCall) {
        update();
    }

    @Override
    public void onWaitingCallTerminated() {
        update();
    }

    @Override
    public void onTimeChanged(final String clockTime) {
        // The clock text is updated on its own, without the full redraw that update() does.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                tv_callClock.setText(clockTime);
            }
        });
    }

    @Override
    public void updateToolbar() {
    }

    @Override
    protected View getFocusPool() {
        return null;
    }
}
