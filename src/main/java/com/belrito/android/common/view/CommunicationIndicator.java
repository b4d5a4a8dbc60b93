/*
 * An icon with a count badge, used as a header indicator. It starts selected, with the badge
 * hidden. setIcon stores the icon and redraws it, and setCount shows the number only when it is at
 * least one. setActive copies its flag into the view's selected state, so state-based drawables
 * follow it.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrito.android.R;

public class CommunicationIndicator extends RelativeLayout {
	private Context context;

	private TextView badge;
	private ImageView iconHolder;
	private int iconId;
	private int count;
	private boolean isActive;

	public CommunicationIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.communication_indicator, this, true);
		initView();
		// Indicators built from XML always start with the chat page icon.
		setIcon(R.drawable.chat_view_page);
		setCount(0);
	}

	public CommunicationIndicator(Context context, int headerIconId) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.communication_indicator, this, true);
		initView();
		setIcon(headerIconId);
		setCount(0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	private void initView() {
		iconHolder = (ImageView) findViewById(R.id.icon);
		badge = (TextView) findViewById(R.id.badge);
		// Runs during construction, so the view is selected from the start.
		setActive(true);
	}

	private void update() {
		if (iconId == -1) {
			iconHolder.setVisibility(View.INVISIBLE);
		} else {
			iconHolder.setVisibility(View.VISIBLE);
			iconHolder.setImageResource(iconId);
		}	
	}

	public void setIcon(int labelResourceId) {
		// -1 is ignored, so the icon already set is kept and update redraws it unchanged.
		if (labelResourceId != -1) {
			this.iconId = labelResourceId;
		}
		update();
	}

	public void setCount(int count) {
		this.count = count;
		if (badge != null){ 
			// Zero or a negative count hides the badge, but its text is still written; a count of
			// 3 shows "3".
			badge.setVisibility(count< 1 ? View.INVISIBLE : View.VISIBLE);
			badge.setText(String.valueOf(count));
		}
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
		setSelected(isActive);
	}
}
