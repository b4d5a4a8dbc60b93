/*
 * A grid cell that shows an icon, a title and an optional toggle marker, and carries a call
 * function number. The code constructor sets its fields from resource ids, where -1 leaves a field
 * unchanged. The XML constructor reads the fields from styled attributes instead. update copies
 * the fields into the child views; it runs after XML construction and on each attach to a window.
 * setTitle also writes the text to the title view on the UI thread.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrito.android.R;

public class IncallGridButton extends RelativeLayout
{
	private Context context;
	
	// Variables
	private android.graphics.drawable.StateListDrawable icon;
	private String title;
	private boolean isToggle;
	/**
	 * Stays -1 unless set through the constructor or setFunction.
	 */
	private int function = -1;
	
	private ImageView iconHolder;
	private TextView titleHolder;
	private View toggle;
	
	/**
	 * IncallGridButton Constructor
	 * 
	 * @param context
	 * @param resId
	 * @param title
	 * @param function
	 * @param isToggle
	 */
	public IncallGridButton(Context context, int resId, int title, int function, boolean isToggle)
	{
		super(context);

		this.context = context;
		
		LayoutInflater.from(context).inflate(R.layout.incall_grid_button, this, true);

		// init
		initView();

		// create the button on the fly
		setIcon(resId);
		setTitle(title);
		setFunction(function);
		// update is not called here, so the icon and toggle reach the children when
		// onAttachedToWindow runs.
		setToggle(isToggle);
	}
	
	public IncallGridButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		
		LayoutInflater.from(context).inflate(R.layout.incall_grid_button, this, true);
		
		// load any initial attributes from the xml
		loadAttributes(attrs);
		
		// init the views
		initView();
		
		// update the views with the attributes
		update();
	}
	
    @Override
	protected void onAttachedToWindow()
	{
    	// update the view
		update();
		
		super.onAttachedToWindow();
	}
    
	private void loadAttributes(AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IncallGridButton, 0, 0);
		
		// Indices 0, 1 and 2 follow the styleable's attribute order. The icon drawable must be a
		// StateListDrawable for the cast to succeed.
		icon = (StateListDrawable) a.getDrawable(0);
		title = a.getString(1);
		isToggle = a.getBoolean(2, false);
		
		a.recycle();
	}
	
	/*
	 * Initialize the button
	 */
	private void initView()
	{
		iconHolder = (ImageView) findViewById(R.id.icon);
		titleHolder = (TextView) findViewById(R.id.title);
		toggle = (View) findViewById(R.id.toggle);
	}
	
	/*
	 * Update button view
	 */
	private void update()
	{
		// A null icon or title hides its holder with INVISIBLE, which keeps the holder's space in
		// the layout.
		if(icon == null)
		{
			iconHolder.setVisibility(View.INVISIBLE);
		}
		
		iconHolder.setImageDrawable(icon);
		
		if(title == null)
		{
			titleHolder.setVisibility(View.INVISIBLE);
		}
		
		titleHolder.setText(title);
		
		if(isToggle)
		{
			toggle.setVisibility(View.VISIBLE);
		}
		else
		{
			toggle.setVisibility(View.INVISIBLE);
		}
	}
	
	public StateListDrawable getIcon()
	{
		return icon;
	}

	public void setIcon(int resId)
	{
		// -1 keeps the current icon. For example, a cell built with -1 keeps a null icon, so
		// update hides the icon holder.
		if(resId != -1)
		{
			icon = (StateListDrawable) ContextCompat.getDrawable(context, resId);
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(int title)
	{
		if(title != -1)
		{
			this.title = getResources().getString(title);
		}
		
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The code constructor calls setTitle after initView, so the holder is normally
				// set by this point.
				if(titleHolder != null)
				{
					titleHolder.setText(IncallGridButton.this.title);
				}
			}
		});
	}
	
	public boolean isToggle()
	{
		return isToggle;
	}

	public void setToggle(boolean isToggle)
	{
		this.isToggle = isToggle;
	}

	public int getFunction()
	{
		return function;
	}

	public void setFunction(int function)
	{
		this.function = function;
	}
}
