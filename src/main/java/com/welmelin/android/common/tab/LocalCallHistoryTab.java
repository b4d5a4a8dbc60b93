/*
 * Shows the device's locally stored call history as a list filtered by call type, with a
 * long-press menu to call, open details or delete an entry. Selecting the tab loads every record
 * from the database adapter on a background thread, keeps them in the logs field, then posts back
 * to the UI thread to filter them through showList. The switcher bar's filter changes, mode
 * changes and deletions all funnel into showList, which builds or refreshes the single nested list
 * adapter. Deleting an entry reloads the whole history by re-running the tab-selection path.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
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
import com.belrito.android.mtas.MTASCallLog;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Acts as its own delete listener, so the context menu's remove action comes back through
 * onDeleteCallLog in this same instance.
 */
public class LocalCallHistoryTab extends AbstractCallHistoryTab implements OnDeleteCallLogsListener {

	private static final String TAG = LocalCallHistoryTab.class.getName();

	private CallLogTypeSwitcherBar callLogTypeSwitcherBar;

	/**
	 * Created when the view is constructed, so posts from the loader thread run on the thread that
	 * built this tab.
	 */
	private Handler uiHandler = new Handler();
	// Call logs view
	private ListView callLogListView = null;

	// Local call log list adapter
	private CallLogLocalListAdapter callLogLocalListAdapter = null;

	private LinearLayout mProgressBarWidget = null;
	private TextView tv_loadingcallhistory;
	/**
	 * Used both as the data source and as the lock object, so a reload and a delete never open and
	 * close it at the same time.
	 */
	private MTASDBAdapter mDbAdapter = new MTASDBAdapter();

	/**
	 * Holds the unfiltered result of the last load; starts empty so showList works before any load
	 * finishes.
	 */
	private ArrayList<MTASCallLog> logs = new ArrayList<MTASCallLog>();

	public LocalCallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener) {
		super(context);
		ctx = context;
		this.showContactCardListener = showContactCardListener;
		// Must run after the listener is stored, because the item click handler set up in initView
		// reads it.
		initView();
	}

	public LocalCallHistoryTab(Context context, OnShowCallLogContactCardListener showContactCardListener,
			AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		this.showContactCardListener = showContactCardListener;
		initView();
	}

	protected int onGetLayoutResId() {
		return R.layout.call_log_tab;
	}

	/**
	 * Inflates the layout into this view itself (attach set to true) before any findViewById
	 * lookup, which would otherwise find nothing.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(onGetLayoutResId(), this, true);
		callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
		// Registers this tab for filter changes, which arrive in onFilterChanged and re-filter the
		// already loaded list without a database read.
		callLogTypeSwitcherBar.setFilterChangedListener(this);
		onInitControls();
	}

	protected void onInitControls() {
		callLogListView = (ListView) findViewById(R.id.callloglist);
		callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// A tap opens the contact card only while no context menu is open, so a tap that
				// lands while the long-press menu is still showing does nothing here.
				if (!hasContextMenu()) {
					MTASCallLog listDataEntry = (MTASCallLog) adapter.getItemAtPosition(position);
					if (listDataEntry != null) {
						showContactCardListener.onShowCallLogContactCard(LocalCallHistoryTab.this,
								listDataEntry.toCallLogInfo());
					}
				}
			}
		});
		callLogListView.setOnCreateContextMenuListener(this);

		View emptyCallLogs = findViewById(R.id.emptyCallLogs);
		// The list swaps to the empty-state view by itself whenever the adapter reports zero
		// entries, including for a filter that matches nothing.
		callLogListView.setEmptyView(emptyCallLogs);
		tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);

		mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
		mProgressBarWidget.setVisibility(View.GONE);
	}

	/**
	 * Mode chooser sets state 3 and normal mode sets state 1; only state 1 lets showList turn on
	 * the per-row call button, so switching modes re-renders the rows with or without it.
	 */
	@Override
	public void updateState(boolean isModeChooser) {
		if (isModeChooser) {
			currentState = 3;
		} else {
			currentState = 1;
		}
		showList(callLogTypeSwitcherBar.getCurrentFilter());
	}

	@Override
	public void onTabSelected() {
		Log.started(TAG, "onTabSelected()#started");
		// The show request is posted before the loader thread starts, so on the same handler it is
		// queued ahead of the hide request the loader posts later, and the bar cannot stay stuck
		// visible.
		showProgressBar();
		if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
			ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}

		// The database read runs off the UI thread, and the UI update is posted back because views
		// may only be touched from the thread that owns them.
		new Thread(new Runnable() {
			public void run() {
				synchronized (mDbAdapter) {
					mDbAdapter.open();
					// Replaces the whole list reference rather than editing it, so an adapter
					// still holding the old list keeps a consistent snapshot until showList hands
					// it the new one.
					logs = mDbAdapter.getAllCallLogs();
					mDbAdapter.close();
				}
				uiHandler.post(new Runnable() {
					public void run() {
						mProgressBarWidget.setVisibility(View.GONE);
						showList(callLogTypeSwitcherBar.getCurrentFilter());
					}
				});
			}
		}, "LocalCallHistoryLoadingThread").start();

		Log.finished(TAG, "onTabSelected()#finished");
	}

	@Override
	public void onTabUnselected() {
		Log.finished(TAG, "onTabUnselected");
		if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
			ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}
	}

	private void showProgressBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				mProgressBarWidget.setVisibility(View.VISIBLE);
			}
		});
	}

	public void onClear() {
	}

	public void onRefresh() {
	}

	public void onChangeViewOrientation(int orientation) {
	}

	/**
	 * Filter 16 reuses the loaded list itself, not a copy; any other value keeps only entries
	 * whose type equals it. For example, loaded types 32, 128, 32 with filter 32 give two rows,
	 * and with filter 16 give all three. A null list yields an empty result.
	 */
	private void showList(int type) {
		ArrayList<MTASCallLog> filteredLogs = new ArrayList<MTASCallLog>();

		if (logs != null) {
			if (type == 16) {
				filteredLogs = logs;
			} else {
				for (MTASCallLog mtasCallLog : logs) {
					if (mtasCallLog.getType() == type) {
						filteredLogs.add(mtasCallLog);
					}
				}
			}
		}
		
		// The first call creates the adapter and attaches it; later calls keep the same adapter
		// and only swap its list and call-button flag, then notify the list to redraw.
		if (callLogLocalListAdapter == null) {
		    callLogLocalListAdapter = new CallLogLocalListAdapter(getContext(), filteredLogs);
			callLogLocalListAdapter.showCallOption(currentState == 1);
			callLogListView.setAdapter(callLogLocalListAdapter);
		} else {
			callLogLocalListAdapter.showCallOption(currentState == 1);
			callLogLocalListAdapter.calllogArrayList = filteredLogs;
			callLogLocalListAdapter.notifyDataSetChanged();

		}
	}

    AdapterView.AdapterContextMenuInfo info;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view == callLogListView) {
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// Uses the position from the long-press info to read the pressed entry from the
				// list's own adapter, so it matches the currently filtered rows.
				final MTASCallLog entry = (MTASCallLog) callLogListView.getItemAtPosition(info.position);

				if (entry != null) {
					final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
					String number = entry.getNumber();
					// Call and video options appear only for a non-null number that passes the
					// global phone number check; video also needs a video licence. Details and
					// remove are always offered.
					if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
						items.add(new DialogListItem(ctx.getString(R.string.contextmenu_voicecall),
								CONTACT_COMMAND_CALL));

						if (LicenseManager.getInstance().isVideoLicensed()) {
							items.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall),
									CONTACT_COMMAND_VIDEO_CALL));
						}
					}


					items.add(new DialogListItem(ctx.getString(R.string.contextmenu_call_details),
							CONTACT_COMMAND_CONTACT_CARD));

					items.add(new DialogListItem(ctx.getString(R.string.remove),
							CONTACT_COMMAND_DELETE_LOGS));
					final DialogListAdapter adapter = new DialogListAdapter(ctx, items);
					ListView list = new ListView(ctx);
					list.setDivider(ContextCompat.getDrawable(getContext(),R.color.listitem_divider_color));
					list.setDividerHeight(1);
					list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
					list.setAdapter(adapter);
					
					ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(ctx);
					menuBuilder.setTitle(entry.getName()).setContentView(list).setCancelable(true)
							.setCanceledOnTouchOutside(true);
					// Kept in the inherited field so hasContextMenu and dismissContextMenu can see
					// this dialog.
					contextMenu = menuBuilder.build();

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final int action = adapter.getItem(position).getCommand();
							// Closes the menu before running the action, so a contact card or call
							// screen opened by the action is not left under a still-open dialog.
							dismissContextMenu();
							onSelectCallLogContextMenuItem(entry, action);
						}
					});

					contextMenu.show();
				}
			}
		}
	}

	/**
	 * Maps a menu command to its action; a command matching none of the four cases does nothing.
	 */
	public void onSelectCallLogContextMenuItem(MTASCallLog entry, int action) {
		CallHelper helper = new CallHelper(getContext());

		switch (action) {
			case CONTACT_COMMAND_CALL:
				int callOption = CallSettings.getInstance().getOutgoingCallOption();
				// Voice calls use the outgoing call option from call settings, while video calls
				// take only the number.
				helper.makeVoiceCall(entry.getNumber(), callOption);
				break;
			case CONTACT_COMMAND_VIDEO_CALL:
				helper.makeVideoCall(entry.getNumber());
				break;
			case CONTACT_COMMAND_CONTACT_CARD:
				showContactCardListener.onShowCallLogContactCard(LocalCallHistoryTab.this, entry.toCallLogInfo());
				break;
			case CONTACT_COMMAND_DELETE_LOGS:
				onDeleteCallLog(entry.toCallLogInfo());
				break;
		}
	}

	@Override
	public void onLanguageChanged() {
		// Resets the loading label and redraws rows and the switcher bar so their strings are
		// fetched again in the new language.
		tv_loadingcallhistory.setText(R.string.loadingcallhistory);
		if (callLogLocalListAdapter != null) {
			callLogLocalListAdapter.notifyDataSetChanged();
		}
		callLogTypeSwitcherBar.onLanguageChanged();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onFilterChanged(int oldFilter, int newFilter) {
		showList(newFilter);
	}

	@Override
	public void onSelection(CallLogInfo callLogInfo) {
		// Assumes the adapter already exists, which holds only after showList has run at least
		// once.
		callLogLocalListAdapter.onSelection(callLogInfo);
	}

	@Override
	public void onRemoveSelection() {
		callLogLocalListAdapter.onRemoveSelection();
	}

	@Override
	public void onDeleteAllCallLogs() {
	}

	@Override
	public void onDeleteCallLog(CallLogInfo callLogInfo) {
		// delete call log
		long id = Long.parseLong(callLogInfo.getId());
		synchronized (mDbAdapter) {
			mDbAdapter.open();
			mDbAdapter.deleteCallLog(id);
			mDbAdapter.close();
		}
		// Reloads and re-filters the full history rather than removing the row locally, so the
		// list always mirrors the database after a delete.
		onTabSelected();
	}

	// Logs list adapter
	public static class CallLogLocalListAdapter extends BaseAdapter {
		private Context ctx;
		private LayoutInflater mInflater;
		private ArrayList<MTASCallLog> calllogArrayList;
		private CallLogInfo mSelectedCallLog;
		private boolean showCallOption = true;

		private Drawable missedCallsDrawable;
		private Drawable placedCallsDrawable;
		private Drawable receivedCallsDrawable;

		public CallLogLocalListAdapter(Context context, ArrayList<MTASCallLog> results) {
			ctx = context;
			calllogArrayList = results;
			mInflater = LayoutInflater.from(context);
			// The three type icons are loaded once here and shared by every row instead of being
			// fetched on each bind.
			missedCallsDrawable = ContextCompat.getDrawable(context,R.drawable.missed);
			placedCallsDrawable = ContextCompat.getDrawable(context,R.drawable.outgoing);
			receivedCallsDrawable = ContextCompat.getDrawable(context,R.drawable.incoming);
		}

		public int getCount() {
			return calllogArrayList.size();
		}

		public Object getItem(int position) {
			return calllogArrayList.get(position);
		}

		public long getItemId(int position) {
			// Uses the row position as its id, so ids are not stable across filtering or reloads.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycles row views: a new row is inflated and its child views are cached in a
			// ViewHolder tag once, and later binds reuse that tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.call_log_entry, null);
				holder = new ViewHolder();
				holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
				holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
				holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
				holder.voiceCallLayout = (LinearLayout) convertView.findViewById(R.id.voiceCallLayout);
				holder.buttonCallVoice = (ImageButton) convertView.findViewById(R.id.buttonCallVoice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameTextView.setText(calllogArrayList.get(position).getName());
			holder.numberTextView.setText(calllogArrayList.get(position).getNumber());
			holder.dateTextView.setText(calllogArrayList.get(position).getTime());
			MTASCallLog callLog = calllogArrayList.get(position);
			// 32 = missed, 128 = placed, anything else is shown as received
			if (callLog.getType() == 32) {
				holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
			} else if (callLog.getType() == 128) {
				holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
			} else {
				holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);
			}
			// A new listener is set on every bind, so a recycled row calls the number at its
			// current position rather than the row it showed earlier.
			holder.buttonCallVoice.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CallHelper helper = new CallHelper(ctx);
					int callOption = CallSettings.getInstance().getOutgoingCallOption();
					helper.makeVoiceCall(calllogArrayList.get(position).getNumber(), callOption);
				}
			});

			// The call button shows only when the tab is in normal mode and the licence allows
			// calling; otherwise its layout is removed from the row entirely.
			if (showCallOption && LicenseManager.getInstance().canCall()) {
				holder.voiceCallLayout.setVisibility(View.VISIBLE);
			} else {
				holder.voiceCallLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

		public void showCallOption(boolean showCallOption) {
			this.showCallOption = showCallOption;
		}

		/**
		 * Stores the selected entry and redraws the list.
		 */
		public void onSelection(CallLogInfo callLogInfo) {
			mSelectedCallLog = callLogInfo;
			notifyDataSetChanged();
		}

		public void onRemoveSelection() {
			mSelectedCallLog = null;
			notifyDataSetChanged();
		}

		/**
		 * Caches a row's child views so binding a recycled row skips repeated findViewById
		 * lookups.
		 */
		static class ViewHolder {
			TextView nameTextView;
			TextView numberTextView;
			TextView dateTextView;
			ImageView callLogTypeImageView;
			LinearLayout voiceCallLayout;
			ImageButton buttonCallVoice;
		}
	}
}
