package com.belrito.android.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrito.android.R;

public class DialpadButton extends RelativeLayout
{
	private Context context;

	private RelativeLayout letterLayout;

	private TextView numberText;
	private TextView letterText;

	private CharSequence letters;

	private ImageView voicemailIcon;

	/**
	 * Only the XML constructor exists, because the number and letters come from layout attributes.
	 */
	public DialpadButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.dialpad_button, this, true);

		// init the view
		initView(attrs);
	}

	/**
	 * The view must carry a tag (android:tag), which becomes the number text. With no tag,
	 * getTag() is null and this throws. Index 0 of the DialpadButton styleable supplies the
	 * letters. "vm" swaps the letters for the voicemail icon. An empty string leaves the letter
	 * layout as inflated, since both checks skip it.
	 */
	private void initView(AttributeSet attrs)
	{
		// find the views
		letterLayout = (RelativeLayout) findViewById(R.id.letterLayout);
		numberText = (TextView) findViewById(R.id.numberText);
		letterText = (TextView) findViewById(R.id.letterText);
		voicemailIcon = (ImageView) findViewById(R.id.voicemailIcon);

		// check for custom attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton, 0, 0);

		// get the letters from the custom attribute
		letters = a.getString(0);

		// hide the letter layout if there are no letters
		if (letters == null)
			letterLayout.setVisibility(View.INVISIBLE);

		// Recycled once the string is read, so the TypedArray must not be used after this.
		a.recycle();

		// set the number text to the tag of the button
		numberText.setText(getTag().toString());

		// set the letter text to the custom attribute value
		letterText.setText(letters);

		// check if there are letters
		if (TextUtils.isEmpty(letters) == false)
		{
			// show the letter layout
			letterLayout.setVisibility(View.VISIBLE);

			// if the letters are for voice mail
			if (letters.equals("vm"))
			{
				// hide the letters
				letterText.setVisibility(View.INVISIBLE);

				// show the voice mail icon
				voicemailIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				// show the letters
				letterText.setVisibility(View.VISIBLE);

				// hide the voice mail icon
				voicemailIcon.setVisibility(View.GONE);
			}
		}
	}
}
