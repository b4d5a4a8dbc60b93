/*
 * Shows a frameless popup menu of in-call actions for the current call and reports the chosen
 * action as an integer command to a listener. When the view is created, it picks a map of visible
 * call functions based on device type, call media and the voice-controls flag. It turns each entry
 * into a list item whose enabled state depends on hold, acceptance, test-call and configuration
 * state, then adds park, mobile-transfer and WebRTC items. On resume and on configuration change
 * it sizes the list from its measured rows and pins the window to the top or bottom right edge.
 * Dismissal is reported to the same listener as command 100.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.LicenseManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallOverflowFragment extends DialogFragment {
    /**
     * Argument keys read in onCreateView: LOC_TOP is a boolean that defaults to false, and
     * LOC_OFFSET is an int that defaults to 0.
     */
    public static final String LOC_TOP = "LOC_TOP";
    public static final String LOC_OFFSET = "LOC_OFFSET";
    /**
     * boolean to indicate what direction the dialog should pop up
     */
    private boolean isTop;
    /**
     * vertical offset of the dialog
     */
    private int offset;

    /**
     * Receives item commands and the dismissal event; while it is null, both are dropped.
     */
    private CallFunctionEventListener mCallFunctionEventListener = null;
    /**
     * Assigned in onCreateView and used later by onViewCreated and setDialogPosition, so it must
     * not be touched before the view exists.
     */
    ListView listView;
    /**
     * Consulted only on tablets and only for non-video calls, where true selects the voice
     * overflow functions instead of the call-control ones.
     */
    private boolean showVoiceControls;
    private static final String STATE_SHOW_VOICE_CONTROLS = "STATE_SHOW_VOICE_CONTROLS";

    /**
     * Leaves showVoiceControls false; when the framework recreates the fragment through this
     * constructor, the flag comes back only from the saved state read in onCreate.
     */
    public CallOverflowFragment() {
    }

    /**
     * The flag is kept in a field rather than in the arguments bundle, so it survives recreation
     * only through onSaveInstanceState.
     */
    public CallOverflowFragment(boolean showVoiceControls) {
        this.showVoiceControls = showVoiceControls;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the current field value when the key is absent, so an instance built
            // with the flag keeps it.
            showVoiceControls = savedInstanceState.getBoolean(STATE_SHOW_VOICE_CONTROLS, showVoiceControls);
        }
        // Set here because the style must be applied before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_VOICE_CONTROLS, showVoiceControls);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Done before the layout is inflated, because a window feature has to be requested before
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // get the direction and offset passed in to position the dialog
        Bundle args = getArguments();
        // With no arguments, isTop stays false and offset stays 0, which anchors the popup flush
        // to the bottom right.
        if (args != null) {
            isTop = args.getBoolean(LOC_TOP, false);
            offset = args.getInt(LOC_OFFSET);
        }

        View v = inflater.inflate(R.layout.menu_popup_dialog, container);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Supplies both the current call and the background-call checks used by the new call, swap
        // and park items.
        final CallControllerBusinessLogic callControllerBusinessLogic = ClientCommonApplication
                .getInstance().getCallControllerBusinessLogic();

        // increase the dialog side padding
        int dialogPadding = ContextUtils.translateDimensionToPixels(
                getActivity(), R.dimen.offsetSmall);
        listView.setPadding(dialogPadding, 0, dialogPadding, 0);

        List<DialogListItem> elements = new ArrayList<DialogListItem>();
        Call call = callControllerBusinessLogic.getCurrentCall();

        // With no current call the list gets no adapter, so setListViewHeightBasedOnItems later
        // returns false and leaves the list height as inflated.
        if (null != call) {
            String roomNumber;
            boolean testMode = call.isTestCall();
            boolean eventEnabled;
            TreeMap<Integer, Integer> callFunctionsMap = new TreeMap<Integer, Integer>();

            // On a tablet, a voice call with showVoiceControls uses the voice set and every other
            // call uses the call-control set; on a phone, voice calls use the voice set and video
            // calls use the video set.
            if (ClientCommonApplication.getInstance().isTablet()) {
                //controls are visible
                if (!call.isVideo() && showVoiceControls) {
                    callFunctionsMap = CallFunctionManager.getInstance()
                            .getVisibleVoiceOverflowFunctions();
                } else {
                    callFunctionsMap = CallFunctionManager.getInstance()
                            .getVisibleCallControlOverflowFunctions();
                }
            } else {
                if (!call.isVideo()) {
                    callFunctionsMap = CallFunctionManager.getInstance()
                            .getVisibleVoiceOverflowFunctions();
                } else {
                    callFunctionsMap = CallFunctionManager.getInstance()
                            .getVisibleVideoOverflowFunctions();
                }
            }

            int commandType;
            // Iterates the TreeMap in ascending key order, so the menu order follows the keys
            // while the values are the command types that get dispatched.
            for (Integer key : callFunctionsMap.keySet()) {
                // Recomputed for every entry because the cases below overwrite it; the base rule
                // enables an item only for an accepted call that is not on hold.
                eventEnabled = (!call.isOnHold() && call.isAccepted()) ? true : false;
                int title = -1;
                commandType = callFunctionsMap.get(key);

                switch (commandType) {
                    case 0: // mute
                        title = R.string.btn_call_mute_value;
                        break;
                    case 1: // hold
                        title = R.string.btn_call_hold_value;
                        // Hold needs the base rule and is additionally disabled for test calls.
                        if (eventEnabled && !testMode) {
                            eventEnabled = true;
                        } else {
                            eventEnabled = false;
                        }
                        break;
                    case 8: // add participant
                        title = R.string.btn_call_add_participant;
                        break;
                    case 2: // speaker
                        title = R.string.btn_call_speaker_value;
                        break;
                    case 4: // keypad
                        title = R.string.btn_call_keypad_value;
                        break;
                    case 12: // convert to voice
                        title = R.string.video_menu_title_voiceonly;
                        // Outside test mode the base rule stands; a test call also needs
                        // add/remove video enabled for test calls in the configuration.
                        if (testMode) {
                            if (eventEnabled
                                    && ClientCommonApplication
                                            .getInstance()
                                            .getUCConfiguration()
                                            .isTestCallsAddRemoveVideoEnabled()) {
                                eventEnabled = true;
                            } else {
                                eventEnabled = false;
                            }
                        }

                        break;
                    case 3: // convert to video
                        title = R.string.btn_call_add_video;
                        if (testMode) {
                            if (eventEnabled
                                    && ClientCommonApplication.getInstance()
                                            .getUCConfiguration()
                                            .isTestCallsAddRemoveVideoEnabled()) {
                                eventEnabled = true;
                            } else {
                                eventEnabled = false;
                            }

                        } else {
                            // The own conference room number is compared with the dialed number,
                            // so video can be added to one's own room only with the video license.
                            roomNumber = MockMSRPChatManager.getInstance()
                                    .getMyRoomInfoData()
                                    .getConferenceNumber();

                            // Example: with the base rule true, a dialed number equal to the room
                            // number and no license, both sides of the OR are false and the item
                            // is disabled.
                            if (eventEnabled && (!call.getOriginalDialedNumber().equals(roomNumber)
                                    || LicenseManager.getInstance().isUvsVideoLicensed())) {
                                eventEnabled = true;
                            } else {
                                eventEnabled = false;
                            }
                        }
                        break;
                    case 10: // conference
                        title = R.string.conference;
                        // Conference and transfer ignore local hold and the base rule; they need
                        // an accepted call that is not held by the remote side and is not a test
                        // call.
                        if (call.isAccepted() && !call.isRemoteHold()
                                && !testMode) {
                            eventEnabled = true;
                        } else {
                            eventEnabled = false;
                        }
                        break;
                    case 9: // transfer
                        title = R.string.transfer;
                        if (call.isAccepted() && !call.isRemoteHold()
                                && !testMode) {
                            eventEnabled = true;
                        } else {
                            eventEnabled = false;
                        }
                        break;
                    case 7: // merge
                        title = R.string.btn_call_merge_value;
                        // Unlike conference and transfer, merge stays available for test calls.
                        if (call.isAccepted() && !call.isRemoteHold()) {
                            eventEnabled = true;
                        } else {
                            eventEnabled = false;
                        }
                        break;
                    case 5: // new call
                        //Don't display New Call option if in a transfer mode or there are background calls

                        if (call.isTransferTalkFirst() || callControllerBusinessLogic.hasBackgroundCalls()) {
                            // Continue skips the add below, so the item is hidden rather than
                            // shown disabled.
                            continue;
                        }
                        title = R.string.new_call;
                        if (call.isAccepted() && !testMode) {
                            eventEnabled = true;
                        } else {
                            eventEnabled = false;
                        }
                        break;
                    case 6: // swap

                        //Don't display swap option if there are no background calls

                        if (!callControllerBusinessLogic.hasBackgroundCalls()) {
                            // Swap is hidden entirely when there are no background calls to swap
                            // to.
                            continue;
                        }
                        title = R.string.btn_call_swap_value;
                        if (call.isAccepted() && !testMode) {
                            eventEnabled = true;
                        } else {
                            eventEnabled = false;
                        }
                        break;
                    case 11: // manage conference
                        title = R.string.btn_manage_conference_value;
                        // Depends only on acceptance, ignoring hold and test mode.
                        eventEnabled = call.isAccepted();
                        break;
                    default:
                        break;
                }

                // Each surviving entry becomes one row carrying its localized title, its command
                // type and its enabled state.
                elements.add(new DialogListItem(getString(title), commandType,
                        eventEnabled));

            }

            // call park needs to be enabled and the call park FACs to be available.
            final boolean isCallParkFACsLicensed = ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled()
                                                    && ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs();

            // Recomputed because the last loop iteration may have overwritten the base rule.
            eventEnabled = (!call.isOnHold() && call.isAccepted()) ? true : false;

            // add call park menu item.
            if (isCallParkFACsLicensed) {
                // Command 15 is appended after the map items and is enabled only with no
                // background calls, a non-FAC call, the base rule and a non-test call.
                elements.add(new DialogListItem(getString(R.string.btn_call_park_call_value), 15,
                        (!callControllerBusinessLogic.hasBackgroundCalls() && !call.isFAC()
                        && eventEnabled && !testMode))); // item enabled if there are no background calls other than the active one
            }

            // add transfer to cs menu item
            if (ClientCommonApplication.getInstance().getUCConfiguration().isTransferToCircuitSwitchEnabled()
                    && !call.isConference()) {
                // Command 16 appears only for non-conference calls and follows the base rule,
                // minus test calls.
                elements.add(new DialogListItem(getString(R.string.text_transfer_to_mobile), 16,
                        (eventEnabled && !testMode)
                     ));
            }

            // add WebRTC menu item
            if (ClientCommonApplication.getInstance().getTPJniManager().WebRTCisEnabled() && ClientCommonApplication.getInstance().isDebuggable()) {
                // Command 17 appears only in debuggable builds with WebRTC enabled; it uses a
                // literal label and the constructor without an enabled flag.
                elements.add(new DialogListItem("WEB RTC Settings", 17));
            }

            final OverflowListAdapter adapter = new OverflowListAdapter(
                    getActivity(), elements);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                        int position, long id) {
                    // The clicked position is mapped back to its item, and only its command is
                    // forwarded; the dialog itself does not act on it.
                    DialogListItem item = adapter.getItem(position);
                    int command = item.getCommand();

                    if (null != mCallFunctionEventListener) {
                        mCallFunctionEventListener
                                .onCallFunctionEvent(command);
                    }
                }
            });
            adapter.notifyDataSetChanged();
        }
        // Called after the list is populated, so the adapter is already in place when onResume
        // positions the dialog.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Positioning is done here because the dialog window and the populated adapter are both
        // available by the time the fragment resumes.
        setDialogPosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogPosition();
    }

    /**
     * manually position the dialog due to the need to have dynamic layout sized
     * elements
     */
    private void setDialogPosition() {
        // Requires the dialog to exist, which holds for the calls made from onResume and
        // onConfigurationChanged.
        Window window = getDialog().getWindow();
        // set the listView height based on the number of items
        setListViewHeightBasedOnItems(listView);
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Keeps the call screen behind the popup undimmed.
        wlp.dimAmount = 0.0f; // no background dimming
        // measure the width and height of the popup
        getDialog()
                .getWindow()
                .getDecorView()
                .measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width is fixed at 250 dp converted to pixels, whatever the decor view measured
        // above.
        wlp.width = ContextUtils.translateDIPToPixels(getActivity(), 250.0);
        // The height wraps the content, so the list height set just before decides the popup
        // height.
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // anchor the dialog to the top or bottom right corner of the screen
        if (isTop) {
            // The gravity chosen here also decides which screen edge the y offset below is
            // measured from.
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
        } else {
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        }
        // set the y offset from the anchored edge of the screen
        wlp.y = offset;
        // Applied last so the width, height, dim amount and y offset take effect together.
        window.setAttributes(wlp);
    }

    /**
     * Sets the height of the ListView from the heights of its items.
     */
    private boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        // A null adapter means no call was present in onViewCreated; the method then returns false
        // and changes nothing.
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // The cap applies only on phones in landscape; the remaining rows are reached by
            // scrolling, for example 8 items are sized as 5.
            final int maxShownItems = 5;
            if (!ClientCommonApplication.getInstance().isTablet() &&
                    getActivity().getResources().getConfiguration().orientation 
                    == Configuration.ORIENTATION_LANDSCAPE &&
                    numberOfItems > maxShownItems) {
                numberOfItems = maxShownItems;
            }
            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is built fresh, with no recycled view, and measured with unspecified
                // width and height to get its natural height.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Row heights plus dividers between rows, for example 5 rows of 48 px with a 1 px
            // divider give 240 + 4 = 244 px.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // Forces a new layout pass so the new height is used before the window attributes are
            // applied.
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * set the callFunctionEventListener
     * 
     * @param callFunctionEventListener
     *            the callFunctionEventListener to set
     */
    public void setCallFunctionListener(
            final CallFunctionEventListener callFunctionEventListener) {
        // Replaces any earlier listener, and passing null stops all further notifications.
        mCallFunctionEventListener = callFunctionEventListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Command 100 is sent on every dismissal, including after an item click or a touch
        // outside, so the listener has to tell it apart from item commands.
        if (null != mCallFunctionEventListener) {
            // notify the listener that the dialog was dismissed
            mCallFunctionEventListener.onCallFunctionEvent(100);
        }
    }

}
