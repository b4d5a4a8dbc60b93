/*
 * A relative layout that inflates the mute button layout into itself and then looks up its icon
 * and toggle children. Both constructors inflate first and then call initView.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.belrito.android.R;

public class CurrentCallMuteButton extends RelativeLayout
{
	private Context context;
	private ImageView icon;
	private View toggle;

	public CurrentCallMuteButton(Context context, int resId, int title, int function, boolean showToggle)
	{
		super(context);

		this.context = context;

		// The true flag attaches the inflated layout to this view, so findViewById in initView
		// finds the children on this view itself.
		LayoutInflater.from(context).inflate(R.layout.current_call_mute_button, this, true);

		// init
		initView();
	}
	
	public CurrentCallMuteButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.current_call_mute_button, this, true);

		// init
		initView();
	}

	/*
	 * Initialize the button
	 */
	private void initView()
	{
		// Must run after the inflate; before it these lookups return null.
		icon = (ImageView) findViewById(R.id.icon);
		toggle = (View) findViewById(R.id.toggle);
	}
}
