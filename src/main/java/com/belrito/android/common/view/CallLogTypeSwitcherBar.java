/*
 * A bar over the call log with four filter buttons (all, missed, received and placed), plus a
 * delete button that is wired only on tablets. Each filter button carries its FILTER_ constant as
 * its tag. A click passes that tag to setCurrentFilter, which selects that button, disables it and
 * tells the filter listener the old and new values. The bar also resets the button labels on a
 * language change and forwards delete clicks to the delete listener.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallLogTypeSwitcherBar extends LinearLayout implements OnLanguageChangedListener, View.OnClickListener {
	/**
	 * The values are distinct bits, but setCurrentFilter matches each one exactly. Any other value
	 * leaves the button selection as it was and is still reported to the listener.
	 */
	public static final int FILTER_ALL = 0x0010;
	public static final int FILTER_MISSED = 0x0020;
	public static final int FILTER_RECEIVED = 0x0040;
	public static final int FILTER_PLACED = 0x0080;

	private Button btnLogAll;
	private Button btnLogMissed;
	private Button btnLogReceived;
	private Button btnLogPlaced;
	private ImageButton btnDeleteCallLogs;
	/**
	 * Starts as FILTER_ALL. initView applies it, which would notify the filter listener, but none
	 * can be set yet at that point.
	 */
	private int currentFilter = FILTER_ALL;
	private Context mContext;

	public CallLogTypeSwitcherBar(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.call_log_type_switcher_bar, this, true);
		initView();
	}

	public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.call_log_type_switcher_bar, this, true);
		initView();
	}

	private void initView() {
		btnLogAll = (Button) findViewById(R.id.btn_log_filter_all);
		btnLogAll.setTag(FILTER_ALL);
		btnLogAll.setOnClickListener(this);

		btnLogMissed = (Button) findViewById(R.id.btn_log_filter_missed);
		btnLogMissed.setTag(FILTER_MISSED);
		btnLogMissed.setOnClickListener(this);

		btnLogReceived = (Button) findViewById(R.id.btn_log_filter_received);
		btnLogReceived.setTag(FILTER_RECEIVED);
		btnLogReceived.setOnClickListener(this);

		btnLogPlaced = (Button) findViewById(R.id.btn_log_filter_placed);
		btnLogPlaced.setTag(FILTER_PLACED);
		btnLogPlaced.setOnClickListener(this);

		btnDeleteCallLogs = (ImageButton)findViewById(R.id.delete_call_logs);
		// On tablets the delete button gets its listeners. On other devices the whole delete
		// layout is hidden, so the delete listener is never reached there.
		if(ClientCommonApplication.getInstance().isTablet()){
			if(btnDeleteCallLogs != null) {
				btnDeleteCallLogs.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks that arrive before setDeleteCallLogsListener is called are
						// dropped.
						if (mDeleteCallLogsListener != null) 
							mDeleteCallLogsListener.onDeleteAllCallLogs();

					}
				});
				btnDeleteCallLogs.setOnLongClickListener(new OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v) {
						MainActivity.showTabTitleToast(v, mContext.getString(R.string.delete_call_history));
						// Returning false leaves the long click unconsumed after the toast is
						// shown.
						return false;
					}
				});
			}		
		}else {
			LinearLayout deleteCallLogLayout = (LinearLayout)findViewById(R.id.delete_call_log_layout);
			if(deleteCallLogLayout != null) {
				deleteCallLogLayout.setVisibility(View.GONE);
			}
		}
		// This call must come after all four buttons are found, because setCurrentFilter touches
		// each of them without a null check.
		setCurrentFilter(currentFilter);
	}

	@Override
	public void onLanguageChanged() {
		if (btnLogAll != null) {
			btnLogAll.setText(R.string.all);
		}
		if (btnLogMissed != null) {
			btnLogMissed.setText(R.string.missed);
		}
		if (btnLogReceived != null) {
			btnLogReceived.setText(R.string.received);
		}
		if (btnLogPlaced != null) {
			btnLogPlaced.setText(R.string.placed);
		}
	}

	public void setCurrentFilter(int tag) {
		// The old value is kept for the listener. For example, clicking Missed while on All
		// reports FILTER_ALL, then FILTER_MISSED. Passing the current value again still notifies
		// the listener, with both arguments equal.
		int fromTag = currentFilter;
		currentFilter = tag;

		switch (currentFilter) {
		case FILTER_ALL:
			btnLogAll.setSelected(true);
			btnLogMissed.setSelected(false);
			btnLogReceived.setSelected(false);
			btnLogPlaced.setSelected(false);
			break;
		case FILTER_MISSED:
			btnLogAll.setSelected(false);
			btnLogMissed.setSelected(true);
			btnLogReceived.setSelected(false);
			btnLogPlaced.setSelected(false);
			break;
		case FILTER_RECEIVED:
			btnLogAll.setSelected(false);
			btnLogMissed.setSelected(false);
			btnLogReceived.setSelected(true);
			btnLogPlaced.setSelected(false);			
			break;
		case FILTER_PLACED:
			btnLogAll.setSelected(false);
			btnLogMissed.setSelected(false);
			btnLogReceived.setSelected(false);
			btnLogPlaced.setSelected(true);
			break;
		}

		// The selected button is disabled so it cannot fire onClick again, while the others stay
		// clickable.
		btnLogAll.setEnabled(!btnLogAll.isSelected());
		btnLogMissed.setEnabled(!btnLogMissed.isSelected());
		btnLogReceived.setEnabled(!btnLogReceived.isSelected());
		btnLogPlaced.setEnabled(!btnLogPlaced.isSelected());

		if (mFilterChangedListener != null) 
			mFilterChangedListener.onFilterChanged(fromTag, currentFilter);
	}

	public int getCurrentFilter() {
		return currentFilter;
	}

	@Override
	public void onClick(View v) {
		// Every filter button's tag is the Integer set in initView, so the cast holds for these
		// four.
		setCurrentFilter((Integer) v.getTag());
	}

	private OnFilterChangeEventListener mFilterChangedListener;

	public void setFilterChangedListener(OnFilterChangeEventListener listener) {
		mFilterChangedListener = listener;
	}
	
	private OnDeleteCallLogsListener mDeleteCallLogsListener;
	
	public void setDeleteCallLogsListener(OnDeleteCallLogsListener listener) {
		mDeleteCallLogsListener = listener;
	}

	/**
	 * Only hides the button. currentFilter is left unchanged, so hiding the active filter keeps it
	 * in force.
	 */
	public void hideRecievedFilter() {
		btnLogReceived.setVisibility(View.GONE);
	}

	public void hidePlacedFilter() {
		btnLogPlaced.setVisibility(View.GONE);
	}
}
