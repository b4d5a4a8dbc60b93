/*
 * Shows a full-screen popup with a dialpad, placed at the top centre of a parent view. The
 * constructor inflates the layout and wires every button, the dialer panel and the outer container
 * to this class's click handler. Each dialpad button click sends the first character of its tag to
 * the listener and appends it to the digits field. A tap on the outer container closes the popup.
 * Closing always clears the digits, so show() starts from an empty field unless it is given digits
 * to pre-fill, and getDigitsText() reads back what was typed.
 */
package com.belrito.android.common.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.view.DialpadButton;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * Popup window showing a dialpad.
 * 
 */
public class DialpadPopupWindow extends PopupWindow implements
		View.OnClickListener {

	private Context context;
	private View parentView;

	private View mainView;
	private LinearLayout dialpad_dialer;
	private TextView digitsText;

	private OnDialpadNumberEventListener listener;

	public DialpadPopupWindow(Context context, View parentView,
			OnDialpadNumberEventListener listener) {
		super(context);

		this.context = context;
		this.parentView = parentView;

		initView();

		this.listener = listener;
	}

	/**
	 * This is used to init the popup buttons.
	 */
	private void initView() {

		mainView = View.inflate(context, R.layout.call_popup, null);

		// PopupWindow needs a non-null background to close on the back key or an outside touch; an
		// empty BitmapDrawable supplies one without drawing anything visible.
		setBackgroundDrawable(new BitmapDrawable());

		setContentView(mainView);

		RelativeLayout container = (RelativeLayout) mainView
				.findViewById(R.id.dialpad_container);
		// The container fills the whole popup around the dialer, so a tap outside the dialpad
		// reaches the RelativeLayout branch of onClick and dismisses the popup.
		container.setOnClickListener(this);

		dialpad_dialer = (LinearLayout) mainView
				.findViewById(R.id.dialpad_dialer);
		// The dialer panel gets a listener so that taps between the buttons are taken by the
		// LinearLayout branch of onClick and return at once, instead of falling through to the
		// container and closing the popup.
		dialpad_dialer.setOnClickListener(this);

		// Every key sends its clicks to onClick, which reads the key's String tag to learn which
		// character was pressed.
		DialpadButton button1 = (DialpadButton) mainView
				.findViewById(R.id.button1);
		button1.setOnClickListener(this);
		DialpadButton button2 = (DialpadButton) mainView
				.findViewById(R.id.button2);
		button2.setOnClickListener(this);
		DialpadButton button3 = (DialpadButton) mainView
				.findViewById(R.id.button3);
		button3.setOnClickListener(this);
		DialpadButton button4 = (DialpadButton) mainView
				.findViewById(R.id.button4);
		button4.setOnClickListener(this);
		DialpadButton button5 = (DialpadButton) mainView
				.findViewById(R.id.button5);
		button5.setOnClickListener(this);
		DialpadButton button6 = (DialpadButton) mainView
				.findViewById(R.id.button6);
		button6.setOnClickListener(this);
		DialpadButton button7 = (DialpadButton) mainView
				.findViewById(R.id.button7);
		button7.setOnClickListener(this);
		DialpadButton button8 = (DialpadButton) mainView
				.findViewById(R.id.button8);
		button8.setOnClickListener(this);
		DialpadButton button9 = (DialpadButton) mainView
				.findViewById(R.id.button9);
		button9.setOnClickListener(this);
		DialpadButton buttonStar = (DialpadButton) mainView
				.findViewById(R.id.buttonstar);
		buttonStar.setOnClickListener(this);
		DialpadButton button0 = (DialpadButton) mainView
				.findViewById(R.id.button0);
		button0.setOnClickListener(this);
		DialpadButton buttonPound = (DialpadButton) mainView
				.findViewById(R.id.buttonpound);
		buttonPound.setOnClickListener(this);

		// Filling the parent lets the transparent container cover the whole window and catch taps
		// around the dialpad.
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setTouchable(true);
		setFocusable(true);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// The margins squeeze the dialer into a centred box. In portrait they are 80dp top and
		// bottom with offsetLarge at the sides. In landscape it is the other way round, with
		// offsetLarge top and bottom and 160dp at the sides, so the keys do not stretch across the
		// wider screen.
		int currentOrientation = context.getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			params.bottomMargin = ContextUtils.translateDIPToPixels(context,
					80);
			params.topMargin = ContextUtils.translateDIPToPixels(context, 80);
			params.leftMargin = ContextUtils.translateDimensionToPixels(context,
					R.dimen.offsetLarge);
			params.rightMargin = ContextUtils.translateDimensionToPixels(context,
					R.dimen.offsetLarge);
		} else {
			params.bottomMargin = ContextUtils.translateDimensionToPixels(context,
					R.dimen.offsetLarge);
			params.topMargin = ContextUtils.translateDimensionToPixels(context,
					R.dimen.offsetLarge);
			params.leftMargin = ContextUtils.translateDIPToPixels(context,
					160);
			params.rightMargin = ContextUtils.translateDIPToPixels(context,
					160);
		}

		dialpad_dialer.setLayoutParams(params);

		digitsText = (TextView) mainView
				.findViewById(R.id.call_popup_digitsText);
	}

	@Override
	public void dismiss() {
		// Resetting here means every later show() begins with an empty field, whether the popup
		// was closed by a container tap or by the system.
		digitsText.setText("");
		digitsText.setCursorVisible(false);
		super.dismiss();
	}

	/**
	 * This is used to show the popup window.
	 */
	public void show(String digits) {
		// Gravity.TOP with the parent's top as the y offset places the popup at the parent's upper
		// edge, centred horizontally with no x offset.
		super.showAtLocation(parentView, Gravity.CENTER_HORIZONTAL
				| Gravity.TOP, 0, parentView.getTop());
		// A null or empty argument leaves the field as it is, which after a dismiss is empty.
		if (!TextUtils.isEmpty(digits)) {
			digitsText.setText(digits);
		}
	}

	/**
	 * This is used to start the actions when the click events which are
	 * triggered by user taps on the popup window.
	 */
	@Override
	public void onClick(View view) {
		// The dialer panel is a LinearLayout, so clicks on it stop here. A RelativeLayout that is
		// not a DialpadButton is the outer container and closes the popup.
		if (view instanceof LinearLayout) {
			return;
		} else if (view instanceof RelativeLayout
				&& !(view instanceof DialpadButton)) {
			dismiss();
		}

		// Only the first character of the tag is used. With a tag of "5" and the field showing
		// "12", the listener gets '5' and the field becomes "125". Nothing is appended while the
		// listener is null.
		String tag = (String) view.getTag();
		if (tag != null && listener != null) {
			listener.onStartTouchDialpadNumber(tag.charAt(0));
			digitsText.setText(TextUtils.concat(digitsText.getText()
					+ String.valueOf(tag.charAt(0))));
		}
	}

	/**
	 * This is used to get the typed digits.
	 * 
	 * @return The digits that have been typed, or null if there is no text view.
	 */
	public String getDigitsText() {
		// The field is set in initView during construction, so the result is null only if the
		// layout has no view with that id.
		String digits = null;
		if (digitsText != null) {
			digits = digitsText.getText().toString();
		}
		return digits;
	}

	public interface OnDialpadNumberEventListener {
		public void onStartTouchDialpadNumber(char number);
	}
}
