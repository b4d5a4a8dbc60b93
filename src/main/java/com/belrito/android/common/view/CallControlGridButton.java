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

public class CallControlGridButton extends RelativeLayout {

	private Context context;

	private TextView badge;
	private ImageView iconHolder;
	private View toggle;
	private StateListDrawable icon;
	private int count = 0;
	private boolean isToggle;
	private int function = -1;

	public CallControlGridButton(Context context, int resId, int function,
			boolean isToggle) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.call_control_grid_button, this, true);
		initView();
		setIcon(resId);
		setFunction(function);
		setToggle(isToggle);

	}

	public CallControlGridButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.call_control_grid_button, this, true);
		loadAttributes(attrs);
		initView();
		update();
	}

	@Override
	protected void onAttachedToWindow() {
		update();
		super.onAttachedToWindow();
	}

	private void loadAttributes(AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.CallControlGridButton, 0, 0);
		icon = (StateListDrawable) attributes.getDrawable(0);
		isToggle = attributes.getBoolean(1, false);
		attributes.recycle();
	}

	private void initView() {
		iconHolder = (ImageView) findViewById(R.id.icon);
		badge = (TextView) findViewById(R.id.badge);
		toggle = findViewById(R.id.toggle);

	}

	public void update() {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (icon == null) {
					iconHolder.setVisibility(View.INVISIBLE);
				}
				iconHolder.setImageDrawable(icon);

				badge.setText(String.valueOf(count));
				if (count != 0) {
					badge.setVisibility(View.VISIBLE);
				} else {
					badge.setVisibility(View.INVISIBLE);
				}
				if (isToggle) {
					toggle.setVisibility(View.VISIBLE);
				} else {
					toggle.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public StateListDrawable getIcon() {
		return icon;
	}

	public void setIcon(int label) {
		if (label != -1) {
			StateListDrawable icon = (StateListDrawable) ContextCompat
					.getDrawable(context, label);
			this.icon = icon;
		}
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isToggle() {
		return isToggle;
	}

	public void setToggle(boolean isToggle) {
		this.isToggle = isToggle;
	}

	public int getFunction() {
		return function;
	}

	public void setFunction(int function) {
		this.function = function;
	}
}
