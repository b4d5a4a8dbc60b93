package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.ICallFunctionManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.Map.Entry;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Two-row grid of in-call buttons. availableButtonsMap holds every button built in initView, and
 * visibleButtonsMap holds those drawn. Both are keyed by the manager's keys, so key order is
 * display order.
 */
public class IncallGrid extends LinearLayout implements View.OnClickListener
{
	private Context context;
	
	// Constants
	private static final int TOP_ROW_CAPACITY = 3;
	private static final int BOTTOM_ROW_CAPACITY = 3;
	/**
	 * Six buttons at most; visible entries beyond the sixth are not drawn.
	 */
	private static final int TOTAL_CAPACITY = TOP_ROW_CAPACITY + BOTTOM_ROW_CAPACITY;

	// Variables
	private TreeMap<Integer, IncallGridButton> availableButtonsMap = new TreeMap<Integer, IncallGridButton>();
	private TreeMap<Integer, IncallGridButton> visibleButtonsMap = new TreeMap<Integer, IncallGridButton>();
	private CallFunctionEventListener mCallFunctionEventListener;
	
	private ICallFunctionManager callFunctionManager;

	public IncallGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.incall_grid, this, true);

		View leftMarginView = (View) rootView.findViewById(R.id.leftMargin);
		View rightMarginView = (View) rootView.findViewById(R.id.rightMargin);
		View bottomMarginView = (View) rootView.findViewById(R.id.bottomMargin);

		if (ClientCommonApplication.getInstance().isTablet())
		{
			leftMarginView.setVisibility(View.VISIBLE);
			rightMarginView.setVisibility(View.VISIBLE);
			bottomMarginView.setVisibility(View.VISIBLE);
		}
		else
		{
			leftMarginView.setVisibility(View.GONE);
			rightMarginView.setVisibility(View.GONE);
			bottomMarginView.setVisibility(View.GONE);
		}
	}

	/**
	 * Initialize the grid view for the first time
	 * 
	 * @param callFunctionManager
	 */
	public void initView(ICallFunctionManager callFunctionManager)
	{
		// Must run before rebuild, addButton or the setButton methods, since rebuild reads
		// callFunctionManager.
		this.callFunctionManager = callFunctionManager;
		
		Integer key = 0;
		int function = 0;
		int resId = -1;
		int title = -1;
		boolean showToggle = false;

		// Keys give grid position. Values are function codes, mapped below to an icon and a title.
		TreeMap<Integer, Integer> functions = callFunctionManager.getVoiceFunctions();
		for (Entry<Integer, Integer> entry : functions.entrySet())
		{
			// get the entry key
			key = entry.getKey();

			// Reset on every pass so an unknown code does not inherit the previous entry's icon
			// and title.
			resId = -1;
			title = -1;
			showToggle = false;

			// get the function enum
			function = entry.getValue();

			switch (function)
			{
				case 5:
					resId = R.drawable.call_btn_add;
					title = R.string.new_call;
					break;
				case 6:
					resId = R.drawable.call_btn_swapcall;
					title = R.string.swap;
					break;
				case 0:
					resId = R.drawable.call_btn_mute;
					title = R.string.btn_call_mute_value;
					showToggle = true;
					break;
				case 1:
					resId = R.drawable.call_btn_hold;
					title = R.string.btn_call_hold_value;
					break;
				case 4:
					resId = R.drawable.call_btn_dialpad;
					title = R.string.btn_call_keypad_value;
					break;
				// Codes 3 and 12 share the add-video icon but have different titles.
				case 3:
					resId = R.drawable.call_btn_addvideo;
					title = R.string.btn_call_add_video;
					break;
				case 8:
					resId = R.drawable.call_btn_add_participant;
					title = R.string.btn_call_add_participant;
					break;
				case 2:
					resId = R.drawable.call_btn_speaker;
					title = R.string.btn_call_speaker_value;
					showToggle = true;
					break;
				case 7:
					resId = R.drawable.call_btn_merge;
					title = R.string.btn_call_merge_value;
					break;
				case 9:
					resId = R.drawable.call_btn_transfer;
					title = R.string.transfer;
					break;
				case 10:
					resId = R.drawable.call_btn_conference;
					title = R.string.conference;
					break;
				case 11:
					resId = R.drawable.call_btn_participants;
					title = R.string.btn_manage_conference_value;
					break;
				case 12:
					resId = R.drawable.call_btn_addvideo;
					title = R.string.video_menu_title_voiceonly;
					break;

				default:
					break;
			}

			// add the item only if we have a title to display in the UI
			if (title != -1)
			{
				// Codes without a case keep title -1 and get no button.
				IncallGridButton gridButton = new IncallGridButton(context, resId, title, function, showToggle);
				availableButtonsMap.put(key, gridButton);
			}
		}

		// render grid
		rebuild();
	}

	/**
	 * Re-renders grid view
	 */
	public void rebuild()
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the UI thread via the Activity, so context must be an Activity.
				int counter = 0;
				int marginWidth = 0;
				IncallGridButton gridButton = null;
				TreeMap<Integer, Integer> call = null;
				
				// The visible set always comes from the manager: the map is cleared and refilled
				// from getVisibleVoiceFunctions.
				call = callFunctionManager.getVisibleVoiceFunctions();

				// clear the visible buttons map
				visibleButtonsMap.clear();
				
				// iterate through the call functions and add them to the visible items map
				for (int k : call.keySet())
				{
					// Every visible key is expected to have a button built in initView.
					visibleButtonsMap.put(k, availableButtonsMap.get(k));
				}

				LinearLayout topRow = (LinearLayout) findViewById(R.id.gridTopRow);
				LinearLayout bottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);

				// The same button instances are re-added on each rebuild, so they must first be
				// detached from their old row.
				topRow.removeAllViews();
				bottomRow.removeAllViews();

				// Divider width of 1 dp, converted to pixels for this screen.
				marginWidth = ContextUtils.translateDIPToPixels(context, 1.0);

				// One params object is shared by all buttons; weight 1 gives them equal widths.
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				layoutParams.weight = 1.0f;

				for (int key : visibleButtonsMap.keySet())
				{
					gridButton = visibleButtonsMap.get(key);
					// The tag is the function code, so setButtonEnabled and setButtonSelected can
					// find the button with findViewWithTag.
					gridButton.setTag(gridButton.getFunction());

					// set the on click listener
					gridButton.setOnClickListener(IncallGrid.this);

					// if there are less items than top row capacity add the button
					// to the top row
					if (counter < TOP_ROW_CAPACITY)
					{
						// don't add the margin for the first item in the top row.
						if (counter > 0)
						{
							// Dividers go only between buttons. Three buttons give: button,
							// divider, button, divider, button.
							View margin = new View(context);
							margin.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, LayoutParams.MATCH_PARENT));
							topRow.addView(margin);
						}

						// add the button to the row
						topRow.addView(gridButton, layoutParams);

						counter++;
					}
					else if (counter < TOTAL_CAPACITY)
					{
						// don't add the margin for the first item in the bottom row.
						if (counter > TOP_ROW_CAPACITY)
						{
							// counter equals 3 for the first bottom-row button, so no divider goes
							// before it.
							View margin = new View(context);
							margin.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, LayoutParams.MATCH_PARENT));
							bottomRow.addView(margin);
						}

						// add the button to the row
						bottomRow.addView(gridButton, layoutParams);

						counter++;
					}
				}

				// if there are more than the top row capacity, show the bottom row and fill it with empty buttons
				if (counter > TOP_ROW_CAPACITY)
				{
					// Example: with 4 visible buttons, 2 blank placeholders fill the bottom row so
					// its columns line up with the top row. With 3 or fewer, the bottom row is
					// hidden.
					bottomRow.setVisibility(View.VISIBLE);

					while (counter < TOTAL_CAPACITY)
					{
						View margin = new View(context);
						margin.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, LayoutParams.MATCH_PARENT));
						bottomRow.addView(margin);

						// add the button to the row
						bottomRow.addView(new IncallGridButton(context, -1, -1, -1, false), layoutParams);

						// Placeholders pass -1 for icon, title and function, so nothing is loaded
						// for them.
						counter++;
					}
				}
				else
					bottomRow.setVisibility(View.GONE);
			}
		});
	}

	/*
	 * Incall Button click listener
	 */
	@Override
	public void onClick(View view)
	{
		if(view instanceof IncallGridButton)
		{
			IncallGridButton incallGridButton = (IncallGridButton) view;
			int function = incallGridButton.getFunction();
			
			// The listener is optional; clicks are dropped while it is unset.
			if(mCallFunctionEventListener != null)
				mCallFunctionEventListener.onCallFunctionEvent(function);
		}
	}

	public void setButtonEnabled(int function, boolean enabled)
	{
		// Matches the tag set in rebuild. Functions not currently drawn find nothing and are
		// ignored.
		IncallGridButton button = (IncallGridButton) findViewWithTag(function);
		if (button != null)
		{
			button.setEnabled(enabled);
		}
	}

	public void setButtonSelected(int function, boolean selected)
	{
		IncallGridButton button = (IncallGridButton) findViewWithTag(function);
		if (button != null)
		{
			button.setSelected(selected);
		}
	}

	/**
	 * Add a call function to the grid view
	 * 
	 * @param function
	 */
	public void addButton(int function)
	{
		// Does nothing if the function is already visible.
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				// the function already exists, so return
				return;
			}
		}
		
		for (Entry<Integer, IncallGridButton> entry : availableButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				// The button is put back under its original key from availableButtonsMap.
				visibleButtonsMap.put(entry.getKey(), entry.getValue());
				rebuild();
				break;
			}
		}
	}

	/**
	 * Remove the specified call function from the grid
	 * 
	 * @param function
	 */
	public void removeButton(int function)
	{
		for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				// remove the function
				visibleButtonsMap.remove(entry.getKey());
				rebuild();
				// The break must follow the remove; continuing the for-each after removing would
				// throw ConcurrentModificationException.
				break;
			}
		}
	}
	
	/**
	 * Set button icon
	 * 
	 * @param function
	 * @param resId
	 */
	public void setButtonIcon(final int function, final int resId)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
				{
					if(function == entry.getValue().getFunction())
					{
						// setIcon only stores the drawable. rebuild detaches and re-adds the
						// button, which triggers update() in onAttachedToWindow and shows the new
						// icon.
						entry.getValue().setIcon(resId);
						rebuild();
						break;
					}
				}
			}
		});
	}

	/**
	 * Set button text
	 * 
	 * @param function
	 * @param title
	 */
	public void setButtonTitle(final int function, final int title)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
				{
					if(function == entry.getValue().getFunction())
					{
						entry.getValue().setTitle(title);
						rebuild();
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Set button toggle state
	 * 
	 * @param function
	 * @param isChecked
	 */
	public void setButtonToggle(final int function, final boolean isChecked)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
				{
					if(function == entry.getValue().getFunction())
					{
						// The toggle is also just stored. It appears through update() when rebuild
						// re-attaches the button.
						entry.getValue().setToggle(isChecked);
						rebuild();
						break;
					}
				}
			}
		});
	}

	public void setCallFunctionEventListener(CallFunctionEventListener callFunctionEventListener)
	{
		mCallFunctionEventListener = callFunctionEventListener;
	}

	public interface OnIncallGridEventListener
	{
		public void onIncallGridEvent(int function);
	}
}
