/*
 * A single tile of the in-call control grid, made of an icon, a title, a numeric badge and a
 * toggle marker. It is built either in code, from a drawable id, a function code and the toggle
 * flag, or from XML, where the icon and toggle flag come from styled attributes. Setters only
 * store values. update pushes icon, badge and toggle state to the child views on the UI thread; it
 * runs when the tile is built from XML and each time the view is attached. setIcon is the one
 * setter that also writes to a view, since it sets the title straight away.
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

public class CallControlGridButton extends RelativeLayout {

	/**
	 * Kept for drawable lookup and for update, which casts it to Activity; a context that is not
	 * an Activity makes update throw.
	 */
	private Context context;

	private TextView badge;
	private ImageView iconHolder;
	private TextView titleHolder;
	private View toggle;
	private StateListDrawable icon;
	/**
	 * The badge is visible only when this is non-zero. A setCount call shows on screen only after
	 * a later update.
	 */
	private int count = 0;
	private boolean isToggle;
	/**
	 * Opaque code set by the creator and handed back through getFunction; this class never reads
	 * it.
	 */
	private int function = -1;

	// the word shown under each icon, as IncallGrid titles the same controls
	private static final int[][] TITLES = { { R.drawable.call_btn_mute, R.string.btn_call_mute_value },
			{ R.drawable.call_btn_hold, R.string.btn_call_hold_value },
			{ R.drawable.call_btn_speaker, R.string.btn_call_speaker_value },
			{ R.drawable.call_btn_addvideo, R.string.btn_call_add_video },
			{ R.drawable.call_btn_novideo, R.string.video_menu_title_voiceonly },
			{ R.drawable.call_btn_dialpad, R.string.btn_call_keypad_value },
			{ R.drawable.call_btn_add, R.string.new_call }, { R.drawable.call_btn_swapcall, R.string.swap },
			{ R.drawable.call_btn_merge, R.string.btn_call_merge_value },
			{ R.drawable.call_btn_conference, R.string.conference },
			{ R.drawable.call_btn_transfer, R.string.transfer },
			{ R.drawable.call_btn_participants, R.string.btn_manage_conference_value },
			{ R.drawable.incall_overflow, R.string.more }, { R.drawable.incall_chat, R.string.chat } };

	/**
	 * This path never calls update itself, so the icon, badge and toggle it sets are drawn when
	 * the view is attached.
	 */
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
		// Indexes 0 and 1 follow the attribute order in the CallControlGridButton styleable. The
		// cast fails unless the drawable is a state list.
		icon = (StateListDrawable) attributes.getDrawable(0);
		isToggle = attributes.getBoolean(1, false);
		// Recycling returns the TypedArray to the shared pool, so it must not be read after this.
		attributes.recycle();
	}

	private void initView() {
		iconHolder = (ImageView) findViewById(R.id.icon);
		titleHolder = (TextView) findViewById(R.id.title);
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
		// -1 means no icon: the previous icon and title are kept.
		if (label != -1) {
			StateListDrawable icon = (StateListDrawable) ContextCompat
					.getDrawable(context, label);
			this.icon = icon;
			// Linear search of TITLES by drawable id. For example, call_btn_hold sets the hold
			// title, and an id not in the table leaves the title unchanged.
			for (int[] title : TITLES) {
				if (title[0] == label) {
					titleHolder.setText(title[1]);
				}
			}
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
