/*
 * Shows one background call as a row with name, number, a state label and an avatar. Callers push
 * data through setCurrentNameAndNumber or setCurrentInfo. Both strip the number with
 * partialStripSipUri, then refreshView redraws every child and finishes with the avatar lookup.
 * The avatar source depends on chatBean. Once setChatBean has stored one, the lookup moves from
 * the contact avatar manager, keyed by number, to the XMPP avatar manager, keyed by session id,
 * but only on the next refresh.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.utils.SipSimpleUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundCall extends LinearLayout {
	
	/**
	 * State codes read by refreshView. Only STATE_HELD shows a label, so STATE_CALLING and
	 * STATE_ACTIVE both leave the state text empty.
	 */
	public static final int STATE_CALLING = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_HELD = 3;
	
	private TextView name;
	private TextView mobile;
	private TextView stateView;
	private ImageView avatarView;
	
	private String currentName = "";
	private String currentNumber = "";
	/**
	 * Starts as held, so a row built before any setCurrentInfo call shows the on-hold label.
	 */
	private int state = STATE_HELD;
	private ChatBean chatBean;
	
	public BackgroundCall(Context context) {
		super(context);
		initView(context);
	}

	public BackgroundCall(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with this as root and attach set to true puts the layout's children directly
		// inside the row, which the findViewById calls below rely on.
		LayoutInflater.from(context).inflate(R.layout.call_background_item, this, true);

		name = (TextView) findViewById(R.id.name);
		mobile = (TextView) findViewById(R.id.mobile);
		stateView = (TextView) findViewById(R.id.state);
		avatarView = (ImageView) findViewById(R.id.avatar_view);
		
		// At this point name and number are still empty, so the first avatar lookup uses an empty
		// key.
		refreshView();
	}
	
	public String getCurrentName() {
		return currentName;
	}
	
	public String getCurrentNumber() {
		return currentNumber;
	}
	
	public void setCurrentNameAndNumber(String name, String number) {
		this.currentName = name;
		// The number must not be null, since toString is called on it before stripping.
		this.currentNumber = SipSimpleUtils.partialStripSipUri(number.toString());
		refreshView();
	}
	
	public void setCurrentInfo(String name, String number, int state) {
		this.currentName = name;
		this.currentNumber = SipSimpleUtils.partialStripSipUri(number.toString());
		this.state = state;
		refreshView();
	}

	private void refreshView() {
		name.setText(this.currentName);
		mobile.setText(this.currentNumber);
		switch (this.state) {
		case STATE_HELD:
			stateView.setText(R.string.onhold_uppercase);
			break;
		default:
			stateView.setText("");
		}
		
		refreshAvatarView();
	}

	/**
	 * Public so the avatar can be reloaded without changing the text, for example after
	 * setChatBean, which only stores the bean.
	 */
	public void refreshAvatarView() {
		if(this.chatBean  == null)
			ClientCommonApplication.getInstance().getContactAvatarManager().displayImage(currentNumber, avatarView);
		else
			ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(
				this.chatBean.getSessionId(), avatarView);
	}

	public void setChatBean(ChatBean chatBeanForCall) {
		this.chatBean = chatBeanForCall;
	}
}
