/*
 * Shows one call-log entry (name, number, time, direction icon, hunt group) and offers actions on
 * it: voice or video call, SMS, add to phonebook, add to buddies and remove. The static factory
 * stores the entry and listeners before any view exists. onCreateView binds the widgets, routes
 * their clicks to this fragment and then fills them through initCallLogInfoUI. updateCallLogInfo
 * can later swap the entry in place. On phones a toolbar in the layout carries the menu and on
 * tablets the host's options menu does; both reach onOptionsItemSelected, whose remove item
 * notifies the delete listener and navigates back.
 */
package com.belrito.android.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ViewCallLogContactFragment extends SelectableFragment implements View.OnClickListener {

    private static final String TAG = Log.getTagUI(ViewCallLogContactFragment.class);

    private LinearLayout contactcardlayout;
    private ImageView callLogTypeIcon;
    private ImageButton btnVoiceCall;
    private ImageButton btnVideoCall;
    private ImageButton addToContactsButton;
    private ImageButton sendSmsMmsButton;

    private TextView nametxt;
    private TextView hunt_group;
    private TextView phonelink;
    private TextView call_time;
    private LinearLayout sms_layout, time_layout, add_local_layout;
    private Toolbar toolbar;
    private TextView addToContactTextView;
    private View addToBuddiesLayout;
    private ImageButton addToBuddiesButton;

    private OnDeleteCallLogsListener callLogChangedListener;
    /**
     * Entry being displayed. While it is null, initCallLogInfoUI draws nothing and onClick ignores
     * every tap.
     */
    private CallLogInfo callLogInfo;

    public static ViewCallLogContactFragment newInstance(CallLogInfo info, OnDeleteCallLogsListener listener,
                                                         SelectionListener selectionlistener) {
        // Values are kept in plain fields rather than an arguments Bundle; no view exists yet, so
        // the UI is filled later in onCreateView.
        ViewCallLogContactFragment f = new ViewCallLogContactFragment();
        f.setCallLogInfo(info);
        f.setCallLogChangedListener(listener);
        f.setSelectionListener(selectionlistener);
        return f;
    }

    private void setCallLogInfo(CallLogInfo info) {
        this.callLogInfo = info;
    }

    private void setCallLogChangedListener(OnDeleteCallLogsListener listener) {
        callLogChangedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the host activity is finished, and the return skips the menu setup
        // below.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
            return;
        }
        // Only tablets join the host's options menu; phones get their menu from the toolbar in
        // initToolbar instead.
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directory_calllog_fragment, container, false);
        initToolbar(view);

        contactcardlayout = (LinearLayout) view.findViewById(R.id.directory_contactcard);

        callLogTypeIcon = (ImageView) view.findViewById(R.id.call_Log_type_icon);

        nametxt = (TextView) view.findViewById(R.id.name);
        hunt_group = (TextView) view.findViewById(R.id.hunt_group);
        phonelink = (TextView) view.findViewById(R.id.phoneno_link);

        sendSmsMmsButton = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
        btnVoiceCall = (ImageButton) view.findViewById(R.id.voice_call);
        btnVideoCall = (ImageButton) view.findViewById(R.id.video_call);
        addToContactsButton = (ImageButton) view.findViewById(R.id.addtocontact);
        addToContactTextView = (TextView)view.findViewById(R.id.add_to_contact_textview);

        call_time = (TextView) view.findViewById(R.id.call_time);
        sms_layout = (LinearLayout) view.findViewById(R.id.sms_layout);
        add_local_layout = (LinearLayout) view.findViewById(R.id.add_local_layout);
        time_layout = (LinearLayout) view.findViewById(R.id.time_layout);
        addToBuddiesLayout = view.findViewById(R.id.add_to_im_buddies_layout);
        addToBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);

        // Every listener targets this fragment, so onClick tells the buttons apart by comparing
        // view identity.
        btnVideoCall.setOnClickListener(this);
        btnVoiceCall.setOnClickListener(this);
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        contactcardlayout.setOnClickListener(this);
        addToBuddiesButton.setOnClickListener(this);

        // Must run after all findViewById calls above, because it writes straight into those
        // views.
        initCallLogInfoUI();

        // The buddies row is controlled only by configuration; initCallLogInfoUI never touches it,
        // so this order is not significant.
        if (ClientCommonApplication.getInstance().getUCConfiguration().isAddCallogToBuddiesEnabled()) {
            addToBuddiesLayout.setVisibility(View.VISIBLE);
        } else {
            addToBuddiesLayout.setVisibility(View.GONE);
        }

        return view;
    }

    private void initToolbar(View view) {
        // Tablets leave toolbar null, which is why updateToolbar null-checks it.
        if (ClientCommonApplication.getInstance().isTablet()) {
            return;
        }
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.contactcard);
        // Called after inflateMenu so onPrepareOptionsMenu can strip items from the toolbar menu,
        // which the activity's menu cycle does not prepare on its own.
        updateToolbar();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reuses the options handler so the remove item behaves the same on phones and
                // tablets.
                return onOptionsItemSelected(item);
            }
        });

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.contextmenu_call_details);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
        // getActivity is null once detached; invalidating makes the host rebuild its menu, which
        // runs onPrepareOptionsMenu again on tablets.
        if(getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
        if(toolbar!=null){
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Repeats the tablet check from onCreate, so phones never inflate a second copy of the
        // menu into the host.
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.contactcard, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes favorite, subscribe and edit from the contact-card menu; each lookup is
        // null-checked because this runs on every update and the items are already gone after the
        // first pass.
        MenuItem favoriteItem = menu.findItem(R.id.favorite);
        if( favoriteItem != null ){
            menu.removeItem(R.id.favorite);
        }
        MenuItem subscribeItem = menu.findItem(R.id.subscribe);
        if( subscribeItem != null ){
            menu.removeItem(R.id.subscribe);
        }
        MenuItem editItem = menu.findItem(R.id.edit);
        if( editItem != null ){
            menu.removeItem(R.id.edit);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
        super.onOptionsItemSelected(item);
        boolean eventConsumed = false;
        int id = item.getItemId();
        // Only the remove item is consumed; any other item returns false so the host may handle
        // it.
        if (id == R.id.remove) {
            // With no listener nothing is deleted, yet the screen still navigates back below.
            if (callLogChangedListener != null) {
                callLogChangedListener.onDeleteCallLog(callLogInfo);
            }
            eventConsumed = true;
            FragmentActivity fragmentActivity = getActivity();
            // Skips onBackPressed when the fragment is detached or the activity is gone or
            // finishing; the event still counts as consumed.
            if (isDetached() || fragmentActivity == null || fragmentActivity.isFinishing()) {
                return eventConsumed;
            }
            fragmentActivity.onBackPressed();
        }
        return eventConsumed;
    }

    private void initCallLogInfoUI() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && callLogInfo != null) {
            // Icon priority: an enhanced hunt-group entry wins, then missed, received and placed;
            // if none matches, the icon is left as it was.
            if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
                callLogTypeIcon.setImageResource(R.drawable.hunt_group);
            } else if (callLogInfo.isMissed()) {
                callLogTypeIcon.setImageResource(R.drawable.missed);
            } else if (callLogInfo.isReceived()) {
                callLogTypeIcon.setImageResource(R.drawable.incoming);
            } else if (callLogInfo.isPlaced()) {
                callLogTypeIcon.setImageResource(R.drawable.outgoing);
            }
            String time = formatTime(callLogInfo.getTime());
            // formatTime returns an empty string for a null date, which hides the whole time row.
            if (TextUtils.isEmpty(time)) {
                time_layout.setVisibility(View.GONE);
            } else {
                time_layout.setVisibility(View.VISIBLE);
            }
            if (callLogInfo.isEnhanced()) {
                String callDuration = callLogInfo.getCallDuration();
                if (!StringUtils.isEmpty(callDuration)) {
                    // Joins with a middle dot, so a time text T and a duration D display as "T ·
                    // D"; when the time is empty the row stays hidden even though the text is set.
                    time += " \u00b7 " + callDuration;
                }
            }
            call_time.setText(time);

            // The raw number only decides which actions appear; the shown name and number come
            // from CallHistoryTab.
            String number = callLogInfo.getEnhancedNumber();
            /* Set contact name */
            nametxt.setText(CallHistoryTab.getCallLogName(callLogInfo, fragmentActivity));
            /* Set Hunt GROUP */
            if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
                hunt_group.setText(getString(R.string.to) + " " + callLogInfo.getRedirectingName());
                hunt_group.setVisibility(View.VISIBLE);
            } else {
                hunt_group.setText("");
                hunt_group.setVisibility(View.GONE);
            }
            /* Set FormatNumber */
            phonelink.setText(CallHistoryTab.getCallLogNumber(callLogInfo, fragmentActivity, true));
            // A null number or one that PhoneNumberUtils does not accept as a global phone number
            // hides both call buttons and the SMS and add-to-phonebook rows.
            if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                if (LicenseManager.getInstance().canCall()) {
                    btnVoiceCall.setVisibility(View.VISIBLE);
                    if (LicenseManager.getInstance().isVideoLicensed()) {
                        btnVideoCall.setVisibility(View.VISIBLE);
                    } else {
                        btnVideoCall.setVisibility(View.GONE);
                    }
                } else {
                    // INVISIBLE keeps the voice button's space in the layout, while GONE collapses
                    // the video button.
                    btnVoiceCall.setVisibility(View.INVISIBLE);
                    btnVideoCall.setVisibility(View.GONE);
                }
                // A phonebook match only changes the button's icon and label; onClick still calls
                // addToNativePhonebook in both cases.
                if (PhoneBookUtils.contactExistsInPhonebook(fragmentActivity, callLogInfo.getEnhancedNumber()) != null) {
                    addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
                    addToContactTextView.setText(R.string.btn_view_local_contact);
                } else {
                    addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
                    addToContactTextView.setText(R.string.btn_search_addcontact);
                }
                sms_layout.setVisibility(View.VISIBLE);
                add_local_layout.setVisibility(View.VISIBLE);
            } else {
                btnVoiceCall.setVisibility(View.INVISIBLE);
                btnVideoCall.setVisibility(View.INVISIBLE);
                sms_layout.setVisibility(View.GONE);
                add_local_layout.setVisibility(View.GONE);
            }
            // Reports this entry as selected through the SelectableFragment hook, the same call
            // onHiddenChanged makes when the fragment is shown again.
            onSelectCallLog(callLogInfo);
        }
    }

    /**
     * The listener is always replaced, but a redraw happens only for a different object: passing
     * the same instance after changing its fields leaves the views as they were. A redraw writes
     * to the bound views, so it needs onCreateView to have run.
     */
    public void updateCallLogInfo(CallLogInfo info, OnDeleteCallLogsListener changeListener) {
        callLogChangedListener = changeListener;
        if (!(callLogInfo == info)) {
            callLogInfo = info;
            initCallLogInfoUI();
        }
        updateToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks login on every resume; unlike onCreate it does not return early.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (callLogInfo == null) {
            return;
        }
        // A fresh CallHelper is built per click, bound to the current activity.
        CallHelper helper = new CallHelper(getActivity());
        if (v == btnVoiceCall) {
            // Voice calls follow the global outgoing-call option from CallSettings; video calls
            // take no option.
            int globalPreferences = CallSettings.getInstance().getOutgoingCallOption();
            helper.makeVoiceCall(callLogInfo.getEnhancedNumber(),globalPreferences);
        } else if (v == btnVideoCall) {
            helper.makeVideoCall(callLogInfo.getEnhancedNumber());
        } else if (v == (View) sendSmsMmsButton) {
            ContextUtils.sendSmsMms(getActivity(), callLogInfo.getEnhancedNumber());
        } else if (v == addToContactsButton) {
            // Uses the raw enhanced name and number rather than the formatted text shown on
            // screen.
            PhoneBookUtils.addToNativePhonebook(getActivity(), callLogInfo.getEnhancedNumber(),
                    callLogInfo.getEnhancedName(), null);
        } else if (v == addToBuddiesButton) {
            Intent intent = new Intent(getActivity(), ContactAddActivity.class);
            // ContactAddActivity reads the number and name under these extra keys.
            intent.putExtra("extra_number", callLogInfo.getEnhancedNumber());
            intent.putExtra("extra_name", callLogInfo.getEnhancedName());
            startActivity(intent);
        }
    }

    private String formatTime(Date date) {
        // Stays empty for a null date, and that empty result hides the time row in
        // initCallLogInfoUI.
        StringBuilder calllogList_Date = new StringBuilder();
        if (date != null) {
            long time = date.getTime();
            if (DateUtils.isToday(time)) {
                String Title = null;
                try {
                    // Calls from today show only the time; older calls also include the date in
                    // the other branch.
                    Title = getActivity().getString(R.string.calllog_title_today,
                            DateFormat.getTimeInstance().format(date));
                } catch (Exception e) {
                    // If formatting with arguments throws, the bare template string is used
                    // instead, so some title is always produced.
                    Title = getActivity().getString(R.string.calllog_title_today);
                }
                calllogList_Date.append(Title);
            } else {
                String Title = null;
                try {
                    Title = getActivity()
                            .getString(R.string.calllog_title_not_today,
                                    DateFormat.getDateInstance().format(date),
                                    DateFormat.getTimeInstance().format(date));
                } catch (Exception e) {
                    Title = getActivity().getString(R.string.calllog_title_not_today);
                }
                calllogList_Date.append(Title);
            }
        }
        return calllogList_Date.toString();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding clears the selection, and showing again re-selects the current entry when there
        // is one.
        if (hidden) {
            onRemoveCallLogSelection();
        } else {
            if (callLogInfo != null) {
                onSelectCallLog(callLogInfo);
            }
        }
    }

    @Override
    protected View getFocusPool() {
        // No focus pool view is offered to SelectableFragment.
        return null;
    }

}
