/*
 * A chat input field with its own copy action and empty-state reporting. Copy takes the selection,
 * or the whole text when nothing is selected or the field lacks focus. It puts that text on the
 * clipboard after a round trip through filtered HTML. After every text change, each registered
 * EmptyListener is told whether the field is now empty.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatEditText extends EditText {

	public interface EmptyListener {
		public void emptyNotification(boolean isEmpty);
	}

	private final static String TAG = Log.getTagClient(ChatEditText.class);

	/**
	 * A synchronized list, so single adds and removes are atomic. The watcher iterates over a
	 * copy, so a listener may unregister itself during its callback.
	 */
	private final List<EmptyListener> listeners = Collections.synchronizedList(new ArrayList<EmptyListener>());

	public ChatEditText(Context context) {
		this(context, null);
	}

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The watcher is set by a field initializer, which Java runs right after super returns, so
		// it is already non-null here. The one-argument constructor delegates here, so it
		// registers the watcher once.
		addTextChangedListener(textWatcher);
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(textWatcher);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean wasConsumed;
		int start = this.getSelectionStart();
		int end = this.getSelectionEnd();

		// Without focus the selection is ignored and the whole text is used.
		if (this.isFocused() == false) {
			start = 0;
			end = this.getText().length();
		}

		// Start may be past end after a backwards selection, and is -1 when there is no selection.
		// Ordering and clamping give a valid range; for example, start 7 and end 3 copy characters
		// 3 to 7.
		int min = Math.min(start, end);
		int max = Math.max(start, end);

		if (min < 0) {
			min = 0;
		}
		if (max < 0) {
			max = 0;
		}

		ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		switch (id) {
		case android.R.id.copy:
			// A collapsed cursor copies the whole text rather than an empty string.
			if (min == max) {
				min = 0;
				max = this.getText().length();
			}
			Spanned copySpan = (Spanned) this.getText().subSequence(min, max);
			// The span is turned into HTML, passed through filterHtml, then parsed back, so the
			// clipboard gets styled text built from the filtered markup.
			clip.setText(Html.fromHtml(SmileyHelper.filterHtml(Html.toHtml(copySpan))));
			wasConsumed = true;
			break;
		default:
			// Other menu items, such as cut and paste, keep the platform behaviour.
			wasConsumed = super.onTextContextMenuItem(id);
			break;
		}
		return wasConsumed;
	}

	public void registerListener(EmptyListener listener) {
		Log.i(	TAG,
				"registerListener()#started listener = " + listener);
		// Null is ignored. A listener added twice is held twice and notified twice.
		if (listener != null) {
			listeners.add(listener);
		}
		Log.i(	TAG,
				"registerListener()#finished");
	}

	public void unregisterListener(EmptyListener listener) {
		Log.i(	TAG,
				"unregisterListener()#started listener = " + listener);
		if (listener != null) {
			// Removes a single occurrence of the listener.
			listeners.remove(listener);
		}
		Log.i(	TAG,
				"unregisterListener()#finished");
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			List<EmptyListener> list = new ArrayList<ChatEditText.EmptyListener>(ChatEditText.this.listeners);
			for (EmptyListener listener : list) {
				// length() is the field's current text length, not the length of the argument s.
				listener.emptyNotification(length() == 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
}
