/*
 * Shows the user's call log as a filterable list inside a tab. Entries are fetched from the XSI
 * request manager on a worker thread and handed back to the UI through a Handler, where the nested
 * adapter renders them. Selecting the tab shows the progress widget, clears the missed-calls
 * notification and calls onRefresh. The refresh worker stores the result in callLogData and then
 * posts showList with the switcher bar's current filter. Long-press opens a themed dialog whose
 * commands go through onSelectCallLogContextMenuItem, and deletions run on their own threads
 * before calling onTabSelected again to reload.
 */
package com.welmelin.android.common.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * CallHistoryTab is a class for the call history tab.
 *
 */
public class CallHistoryTab extends AbstractCallHistoryTab implements OnDeleteCallLogsListener
{
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = CallHistoryTab.class.getName();

    /**
     * Values the server may report instead of a real caller; getCallLogName and getCallLogNumber
     * compare against them ignoring case, so "PRIVATE" or "anonymous" are masked as well.
     */
    private static final String CALL_LOG_UNAVAILABLE = "Unavailable";
    private static final String CALL_LOG_PRIVATE = "Private";
    private static final String CALL_LOG_ANONYMOUS = "Anonymous";

    /**
     * Created on the thread that constructs the tab and used by showProgressBar and both onRefresh
     * outcomes to run view updates on that thread instead of the worker thread.
     */
    private Handler uiHandler = new Handler();
    private ListView callLogListView = null;

    // Helps to populate calllogs listview
    private CallLogExListAdapter callLogExListAdapter = null;
    /**
     * Starts as an empty CallLogData so showList has something to read before the first download;
     * each successful onRefresh replaces it whole.
     */
    private CallLogData callLogData = new CallLogData();

    /**
     * Loading indicator, hidden in onInitControls, shown by showProgressBar and hidden again when
     * a refresh succeeds or fails.
     */
    private LinearLayout mProgressBarWidget = null;

    /**
     * Supplies the current filter value and reports filter changes and delete requests back to
     * this tab, which registers itself as both listeners in initView.
     */
    private CallLogTypeSwitcherBar callLogTypeSwitcherBar;

    private TextView callLogsEmptyText;
    private TextView tv_loadingcallhistory;

    AdapterView.AdapterContextMenuInfo info;

    /**
     * Instantiates a new call log tab.
     * 
     * @param context the context in which tab will be attached
     * @param showContactCardListener the show contact card listener
     */
    public CallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener)
    {
        // The context and listener are stored before initView so that the view tree is wired only
        // after the fields its handlers use are set.
        super(context);
        ctx = context;
        this.showContactCardListener = showContactCardListener;
        initView();
    }

    /**
     * Instantiates a new call log tab.
     * 
     * @param context the context in which tab will be attached
     * @param attrs attribute set that will be used for view initialization
     * @param showContactCardListener the show contact card listener
     */
    public CallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener, AttributeSet attrs)
    {
        // Same setup as the other constructor, with layout attributes passed to LinearLayout.
        super(context, attrs);
        ctx = context;
        this.showContactCardListener = showContactCardListener;
        initView();
    }

    /**
     * Layout inflated into this tab by initView; a replacement layout must still provide the ids
     * that initView and onInitControls look up, or their casts and calls fail.
     */
    protected int onGetLayoutResId()
    {
        return R.layout.call_log_tab;
    }

    protected void onInitControls()
    {
        callLogListView = (ListView) findViewById(R.id.callloglist);

        // A tap opens the contact card only while no context-menu dialog is showing, so a tap that
        // arrives while the long-press dialog is up does not also open the card; null items are
        // ignored.
        callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (!hasContextMenu())
                {
                    final CallLogInfo data = (CallLogInfo) parent.getItemAtPosition(position);
                    if (data != null)
                    {
                        showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, data);
                    }
                }
            }
        });
        // Long-press is routed to onCreateContextMenu below, which builds its own dialog rather
        // than filling the framework menu.
        callLogListView.setOnCreateContextMenuListener(this);

        View emptyCallLogs = findViewById(R.id.emptyCallLogs);
        // The list shows emptyCallLogs whenever the adapter reports zero items, including the
        // empty list that showList substitutes for missing data.
        callLogListView.setEmptyView(emptyCallLogs);

        tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);
        mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
        mProgressBarWidget.setVisibility(View.GONE);
    }

    /**
     * Chooser mode hides call buttons and suppresses the context menu; onRefresh reloads so
     * showList reapplies showCallOption from the new currentState.
     */
    @Override
    public void updateState(boolean isChooser)
    {
        if (isChooser)
        {
            currentState = STATE_INCALL_CONTACT_CHOOSER;
        }
        else
        {
            currentState = STATE_DEFAULT;
        }
        onRefresh();
    }

    private void initView()
    {
        // Inflates with attachToRoot true, so the layout's children become children of this tab
        // and the following findViewById calls on this succeed.
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(onGetLayoutResId(), this, true);
        callLogsEmptyText = (TextView) this.findViewById(R.id.callLogsEmptyText);
        callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) this.findViewById(R.id.call_log_type_switcher_bar);
        callLogTypeSwitcherBar.setFilterChangedListener(this);
        callLogTypeSwitcherBar.setDeleteCallLogsListener(this);
        // The received and placed filters are hidden on the bar; showList and deleteAllCallLogs
        // still handle those filter values if the bar reports them.
        callLogTypeSwitcherBar.hideRecievedFilter();
        callLogTypeSwitcherBar.hidePlacedFilter();
        // Runs after inflation because it looks up the list, empty view and progress widget by id.
        onInitControls();
    }

    @Override
    public void onTabSelected()
    {
        Log.started(TAG, "onTabSelected()#started");
        // Progress is posted before onRefresh starts its thread so the widget is visible during
        // the download.
        showProgressBar();
        // cancel the missed calls notification
        if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0)
        {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
        }
        onRefresh();
        Log.finished(TAG, "onTabSelected()#finished");
    }

    @Override
    public void onTabUnselected()
    {
        Log.finished(TAG, "onTabUnselected");
        // cancel the missed calls notification
        if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0)
        {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
        }
    }

    private void showProgressBar()
    {
        // Posted rather than set directly because onTabSelected, which calls this, is also reached
        // from the deletion worker threads.
        uiHandler.post(new Runnable()
        {
            public void run()
            {
                mProgressBarWidget.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onClear()
    {

    }

    /**
     * Each call starts a new named worker thread, so overlapping refreshes each replace
     * callLogData and each post their own showList.
     */
    public void onRefresh()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                try
                {
                    // The license decides the request: enhanced call logs when licensed, otherwise
                    // the plain call log service; both results replace callLogData.
                    if (LicenseManager.getInstance().isEnhancedCallogsLicensed())
                    {
                        callLogData = app.getXsiRequestManager().getEnhancedCallLogRequest();
                    }
                    else
                    {
                        callLogData = app.getXsiRequestManager().getCallLogServiceRequest();
                    }

                    // Views and the adapter are touched only inside this posted Runnable, which
                    // hides the progress widget and redraws with whatever filter the bar shows at
                    // that moment.
                    uiHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mProgressBarWidget.setVisibility(View.GONE);
                            showList(callLogTypeSwitcherBar.getCurrentFilter());
                        }
                    });     
                }
                catch (final XsiException e)
                {
                    // On failure a toast reports the error and the progress widget is hidden,
                    // while callLogData keeps its earlier value so the list stays as it was.
                    XsiErrorToastUtil.showToast(app, e);
                    uiHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mProgressBarWidget.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, "XsiCallHistorDownloadThread");
        thread.start();
    }

    public void onChangeViewOrientation(int orientation)
    {

    }

    /**
     * shows call logs list from callLogData
     */
    private void showList(int filter)
    {
        // Picks the sublist for the filter: 32 gives missed, 128 placed, 64 received, and any
        // other value, including 16, gives all logs. For example, filter 64 with a null
        // callLogData ends with the empty list made below.
        ArrayList<CallLogInfo> ll = null;
        if (callLogData != null)
        {
            if (filter == 32)
            {
                ll = callLogData.getMissedCallLogs();
            }
            else if (filter == 128)
            {
                ll = callLogData.getPlacedCallLogs();
            }
            else if (filter == 64)
            {
                ll = callLogData.getReceivedCallLogs();
            }
            else
            {
                ll = callLogData.getAllCallLogs();
            }
        }
        // A null sublist or null callLogData becomes an empty list, so the adapter never holds
        // null and getCount stays valid.
        if (ll == null)
        {
            ll = new ArrayList<CallLogInfo>();
        }
        // The adapter is created once and reused; later calls swap its list and notify.
        // showCallOption is set on both paths because updateState may have changed currentState
        // since the adapter was made.
        if (callLogExListAdapter == null)
        {
            callLogExListAdapter = new CallLogExListAdapter(this.getContext(), ll);
            callLogExListAdapter.showCallOption(currentState == STATE_DEFAULT);
            callLogListView.setAdapter(callLogExListAdapter);
        }
        else
        {
            callLogExListAdapter.showCallOption(currentState == STATE_DEFAULT);
            callLogExListAdapter.calllogArrayList = ll;
            callLogExListAdapter.notifyDataSetChanged();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn)
    {
        // No menu for other views, for menu info that carries no adapter position, or while
        // choosing a participant during a call.
        if ((v != callLogListView) || !(menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) ||
                (currentState == STATE_INCALL_CONTACT_CHOOSER))
        {
            return;
        }

        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;

        // The menu info's position is resolved through the list's adapter; a null entry shows no
        // dialog at all.
        final CallLogInfo entry = (CallLogInfo) callLogListView.getItemAtPosition(adapterMenuInfo.position);

        if (entry != null)
        {
            ArrayList<DialogListItem> items =  new ArrayList<>();
            
            String number = entry.getEnhancedNumber();
            // Voice and video calls are offered only for a non-null number that passes
            // PhoneNumberUtils.isGlobalPhoneNumber, and video also needs the video license.
            // Details and remove are always added, so the dialog holds two to four items.
            if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number))
            {
                items.add(new DialogListItem(ctx.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
                if (LicenseManager.getInstance().isVideoLicensed())
                {
                    items.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
                }
            }
            items.add(new DialogListItem(ctx.getString(R.string.contextmenu_call_details), CONTACT_COMMAND_CONTACT_CARD));
            items.add(new DialogListItem(ctx.getString(R.string.remove), CONTACT_COMMAND_DELETE_LOGS));
            final DialogListAdapter adapter = new DialogListAdapter(ctx, items);
            final ListView list = new ListView(ctx);
            // Divider and cache color hint are set by hand because this ListView is created in
            // code rather than inflated from a layout.
            list.setDivider(ContextCompat.getDrawable(ctx, R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
            list.setAdapter(adapter);
            final ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(ctx);
            menuBuilder.setTitle(getCallLogName(entry, ctx)).setContentView(list).setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            // Stored in contextMenu so hasContextMenu and dismissContextMenu see it, and the main
            // list's tap handler can tell that a dialog is open.
            contextMenu = menuBuilder.build();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Each item carries its command code; the dialog is dismissed before the
                    // command runs, so opening the contact card, for example, does not leave the
                    // menu over it.
                    final int action = adapter.getItem(position).getCommand();
                    dismissContextMenu();
                    onSelectCallLogContextMenuItem(entry, action);
                }
            });
            contextMenu.show();
        }
    }

    /**
     * Uses a new CallHelper for each action. Voice calls also pass the outgoing call option from
     * CallSettings, while video calls pass only the number; an unknown action code does nothing.
     */
    public void onSelectCallLogContextMenuItem(CallLogInfo entry, int action)
    {
        CallHelper callHelper = new CallHelper(this.getContext());

        switch(action)
        {
            case CONTACT_COMMAND_CALL:
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                callHelper.makeVoiceCall(entry.getEnhancedNumber(), callOption);
                break;
            case CONTACT_COMMAND_VIDEO_CALL:
                callHelper.makeVideoCall(entry.getEnhancedNumber());
                break;
            case CONTACT_COMMAND_CONTACT_CARD:
                showContactCardListener.onShowCallLogContactCard(this, entry);
                break;
            case CONTACT_COMMAND_DELETE_LOGS:
                onDeleteCallLog(entry);
                break;           
        }
    }

    /**
     * Re-reads localized strings into the fixed-text views and notifies the adapter so rows are
     * rebound and pick up resource strings again, such as the placeholder for unavailable names.
     * Each target is null-checked.
     */
    public void onLanguageChanged()
    {
        if (callLogsEmptyText != null)
        {
            callLogsEmptyText.setText(R.string.calllognull);
        }
        if (tv_loadingcallhistory != null)
        {
            tv_loadingcallhistory.setText(R.string.loadingcallhistory);
        }
        if (callLogExListAdapter != null)
        {
            callLogExListAdapter.notifyDataSetChanged();
        }
        if (callLogTypeSwitcherBar != null)
        {
            callLogTypeSwitcherBar.onLanguageChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only delete_all_logs is handled; any other item returns false so it can be handled
        // elsewhere.
        if (id == R.id.delete_all_logs)
        {
            deleteAllCallLogs();
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation, then runs the deletion on a worker thread behind an indeterminate
     * progress dialog and reloads the list afterwards.
     */
    private void deleteAllCallLogs()
    {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this.getContext());
        builder.setTitle(this.getContext().getString(R.string.delete_call_history))
                .setMessage(this.getContext().getString(R.string.confirm_call_history_deletion))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        final ProgressDialog progressDialog = ProgressDialog.show(ctx, "",
                                ctx.getString(R.string.processing), true);
                        Thread removeThread = new Thread("Delete Call logs thread")
                        {
                            public void run()
                            {
                                ClientCommonApplication app = ClientCommonApplication.getInstance();
                                try
                                {
                                    // With the enhanced license, filter 16 deletes all enhanced
                                    // logs; filters 32, 64 and 128 are passed on unchanged as the
                                    // type to delete, and any other filter is sent as -1. Without
                                    // it, the plain delete request runs whatever the filter.
                                    if (LicenseManager.getInstance().isEnhancedCallogsLicensed())
                                    {
                                        int currentFilter = callLogTypeSwitcherBar.getCurrentFilter();
                                        if (16 == currentFilter)
                                        {
                                            app.getXsiRequestManager().deleteAllEnhancedCallLogRequest();
                                        }
                                        else
                                        {
                                            int callLogType = -1;
                                            if (32 == currentFilter)
                                            {
                                                callLogType = 32;
                                            }
                                            else if (64 == currentFilter)
                                            {
                                                callLogType = 64;
                                            }
                                            else if (128 == currentFilter)
                                            {
                                                callLogType = 128;
                                            }
                                            app.getXsiRequestManager().deleteEnhancedCallLogRequest(callLogType);
                                        }
                                    }
                                    else
                                    {
                                        app.getXsiRequestManager().deleteCallLogRequest();
                                    }
                                }
                                catch (XsiException e)
                                {
                                    XsiErrorToastUtil.showToast(app, e);
                                }
                                // The reload runs whether or not the request failed, so the list
                                // shows what the server now holds; both dialogs are dismissed
                                // after the reload has been started.
                                onTabSelected();
                                dialog.dismiss();
                                progressDialog.dismiss();
                            }
                        };
                        removeThread.start();
                    }
                });
        // Cancel only closes the confirmation; nothing is deleted.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Adapter for call logs list
     * 
     *
     */
    public static class CallLogExListAdapter extends BaseAdapter
    {
        /** The call log array list. */
        private ArrayList<CallLogInfo> calllogArrayList;

        /**
         * Inflater and context are kept from the constructor; ctx is also used by formatTime and
         * the call buttons.
         */
        private LayoutInflater mInflater;
        private Context ctx;

        /**
         * Call log selected for call or show contact card
         */
        private CallLogInfo mSelectedCallLog;

        /**
         * Icons are loaded once in the constructor and shared by all rows instead of being fetched
         * in every getView call.
         */
        private Drawable huntCallsDrawable;
        private Drawable missedCallsDrawable;
        private Drawable placedCallsDrawable;
        private Drawable receivedCallsDrawable;

        /**
         * When false, every row hides its call button; showList sets it from currentState.
         */
        private boolean showCallOption = true;

        /**
         * Instantiates a new call log list adapter.
         * 
         * @param context the context in which list will be placed
         * @param results array with call log data
         */
        public CallLogExListAdapter(Context context, ArrayList<CallLogInfo> results)
        {
            ctx = context;
            calllogArrayList = results;
            mInflater = LayoutInflater.from(context);
            huntCallsDrawable = ContextCompat.getDrawable(context, R.drawable.hunt_group);
            missedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.missed);
            placedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.outgoing);
            receivedCallsDrawable = ContextCompat.getDrawable(context, R.drawable.incoming);
        }

        /**
         * Relies on calllogArrayList being non-null, which showList guarantees before handing a
         * list over.
         */
        public int getCount()
        {
            return calllogArrayList.size();
        }

        public Object getItem(int position)
        {
            return calllogArrayList.get(position);

        }

        /**
         * The row id is simply its position, so ids are not stable across list swaps.
         */
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder tag to avoid repeated findViewById; every holder
         * field is rewritten below because a recycled row still shows the previous entry.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // Inflated without a parent; the holder is attached as the tag so later recycles
                // find the same child views.
                convertView = mInflater.inflate(R.layout.call_log_entry, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
                holder.voiceCallLayout = (LinearLayout) convertView.findViewById(R.id.voiceCallLayout);
                holder.buttonCallVoice = (ImageButton) convertView.findViewById(R.id.buttonCallVoice);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final CallLogInfo callLogInfo = (CallLogInfo) calllogArrayList.get(position);

            String logName = getCallLogName(callLogInfo, ctx);
            holder.nameTextView.setText(logName);

            // Hidden numbers show blank here rather than a placeholder. For hunt groups the
            // redirecting name follows an arrow, so a number "100" with redirecting name "Support"
            // shows as "100", the arrow, then "Support".
            String logNumber = getCallLogNumber(callLogInfo, ctx, false);
            if (callLogInfo.isHuntGroup())
            {
                logNumber += " \u21e2 " + callLogInfo.getRedirectingName();
            }
            holder.numberTextView.setText(logNumber);

            holder.dateTextView.setText(formatTime(callLogInfo.getTime()));

            final CallLogInfo callLog = (CallLogInfo) calllogArrayList.get(position);

            // Icon priority: an enhanced hunt group entry first, then missed, then placed, and
            // every other entry gets the received icon.
            if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup())
            {
                holder.callLogTypeImageView.setImageDrawable(huntCallsDrawable);
            }
            else if (callLog.isMissed())
            {
                holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
            }
            else if (callLog.isPlaced())
            {
                holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
            }
            else
            {
                holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);
            }

            // The listener is rebound on every call so a recycled row dials the number of the
            // entry it now shows.
            holder.buttonCallVoice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CallHelper callHelper = new CallHelper(ctx);
                    int callOption = CallSettings.getInstance().getOutgoingCallOption();
                    callHelper.makeVoiceCall(callLogInfo.getEnhancedNumber(), callOption);
                }

            });

            // The call button is visible only in default state for a non-null global phone number
            // when LicenseManager allows calling; every other case hides it.
            if (showCallOption)
            {
                String number = callLogInfo.getEnhancedNumber();
                if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number) &&
                        LicenseManager.getInstance().canCall())
                {
                    holder.voiceCallLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.voiceCallLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.voiceCallLayout.setVisibility(View.GONE);
            }

            // The background is set for every row so a recycled row loses a previous highlight.
            populateItemSelection(convertView, callLogInfo);

            return convertView;
        }

        private void populateItemSelection(View convertView, final CallLogInfo callLogInfo)
        {
            // Rows whose entry equals mSelectedCallLog get the selected background; all others get
            // the normal one.
            boolean isSelected = callLogInfo.equals(mSelectedCallLog);
            if (isSelected)
            {
                convertView.setBackgroundResource(R.drawable.listitem_background_selected);
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.listitem_background);
            }
        }

        /**
         * set the one call log entry to state selected
         * 
         * @param callLogInfo info about selected call log
         */
        public void setSelection(CallLogInfo callLogInfo)
        {
            // Notifying rebinds the visible rows so populateItemSelection repaints their
            // backgrounds.
            mSelectedCallLog = callLogInfo;
            notifyDataSetChanged();
        }

        /**
         * disable selection state for call log entry
         */
        public void removeSelection()
        {
            // Clearing the selection and notifying returns every row to the normal background.
            mSelectedCallLog = null;
            notifyDataSetChanged();
        }

        /**
         * Takes effect on the next getView; showList notifies right after setting it when the
         * adapter already exists.
         */
        public void showCallOption(boolean b)
        {
            showCallOption = b;
        }

        /**
         * Child views of one row, looked up once at inflation and reused while the row is
         * recycled.
         */
        static class ViewHolder
        {
            TextView nameTextView;
            TextView numberTextView;
            TextView dateTextView;
            ImageView callLogTypeImageView;
            LinearLayout voiceCallLayout;
            ImageButton buttonCallVoice;
        }

        /**
         * Returns an empty string for a null date. Entries from today use calllog_title_today with
         * the time only, others use calllog_title_not_today with date then time; if formatting
         * throws, the resource string is used without arguments.
         */
        private String formatTime(Date date)
        {
            StringBuilder buf = new StringBuilder();
            if (date != null)
            {
                long dateInMillis = date.getTime();
                if (DateUtils.isToday(dateInMillis))
                {
                    String s;
                    try
                    {
                        DateFormat df = DateFormat.getTimeInstance();
                        s = ctx.getString(R.string.calllog_title_today, df.format(date));
                    }
                    catch (Exception e)
                    {
                        s = ctx.getString(R.string.calllog_title_today);
                    }
                    buf.append(s);
                }
                else
                {
                    String s;
                    try
                    {
                        DateFormat df1 = DateFormat.getDateInstance();
                        DateFormat df2 = DateFormat.getTimeInstance();
                        s = ctx.getString(R.string.calllog_title_not_today, df1.format(date), df2.format(date));
                    }
                    catch (Exception e)
                    {
                        s = ctx.getString(R.string.calllog_title_not_today);
                    }
                    buf.append(s);
                }
            }
            return buf.toString();
        }
    }

    /**
     * Redraws from the cached callLogData without starting a new download.
     */
    @Override
    public void onFilterChanged(int oldFilter, int newFilter)
    {
        showList(newFilter);
    }

    /**
     * The bar's delete-all request goes through the same confirmation dialog as the options menu.
     */
    @Override
    public void onDeleteAllCallLogs()
    {
        deleteAllCallLogs();
    }

    /**
     * Deletes one entry on a worker thread behind a progress dialog, then reloads through
     * onTabSelected whether or not the request failed. The context menu's remove command also ends
     * up here.
     */
    @Override
    public void onDeleteCallLog(final CallLogInfo callLogInfo)
    {
        final ProgressDialog progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.processing), true);
        Thread removeHistoryThread = new Thread()
        {
            public void run()
            {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                try
                {
                    app.getXsiRequestManager().deleteUserCallLogRequest(callLogInfo);
                }
                catch (XsiException e)
                {
                    XsiErrorToastUtil.showToast(app, e);
                }

                progressDialog.dismiss();
                onTabSelected();
            }
        };
        removeHistoryThread.start();
    }

    /**
     * Calls made before the first showList are ignored, because the adapter is only created there.
     */
    @Override
    public void onSelection(CallLogInfo callLogInfo)
    {
        if(callLogExListAdapter != null)
        {
            callLogExListAdapter.setSelection(callLogInfo);
        }
    }

    @Override
    public void onRemoveSelection()
    {
        if(callLogExListAdapter != null)
        {
            callLogExListAdapter.removeSelection();
        }
    }

    /**
     * Empty names and the three masked values become the unavailable string; for example "private"
     * or "" both give the placeholder, while "Front Desk" is returned unchanged.
     */
    public static String getCallLogName(CallLogInfo callLogInfo, Context ctx)
    {
        String n = callLogInfo.getEnhancedName();
        if (TextUtils.isEmpty(n) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(n) || CALL_LOG_PRIVATE.equalsIgnoreCase(n)
                || CALL_LOG_ANONYMOUS.equalsIgnoreCase(n))
        {
            n = ctx.getString(R.string.unavailable);
        }
        return n;
    }

    /**
     * Same masking for the number, but the caller chooses between the no_number text and an empty
     * string; the adapter passes false so masked numbers show blank.
     */
    public static String getCallLogNumber(CallLogInfo callLogInfo, Context ctx, boolean showTextIfEmpty)
    {
        String s = callLogInfo.getEnhancedNumber();
        if (TextUtils.isEmpty(s) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(s) || CALL_LOG_PRIVATE.equalsIgnoreCase(s)
                || CALL_LOG_ANONYMOUS.equalsIgnoreCase(s))
        {
            if (showTextIfEmpty)
            {
                s = ctx.getString(R.string.no_number);
            }
            else
            {
                s = "";
            }
        }
        return s;
    }
}
