package com.belrito.android.common.view.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import org.belrito.android.R;

/**
 * Utility class for text highlighting.
 */
public class TextHighlighter {

	private int matchSearchColor;

	/**
	 * Default constructor.
	 *
	 * @param ctx the application context
	 */
	public TextHighlighter(final Context ctx) {
		matchSearchColor = ContextCompat.getColor(ctx, R.color.android_light_blue);
	}

	/**
	 * Returns the spannable {@link String} for the specified word.
	 *
	 * @param word the word
	 * @param searchStr the string to use to highlight the word
	 * @return the spannable {@link String} for the specified word.
	 */
	public Spannable getHighlightedName(final String word, final String searchStr) {
		Spannable wordToSpan = new SpannableString(word);
		// A null or empty search string returns the word with no highlighting.
		if (!TextUtils.isEmpty(searchStr)) {
			// Matching is case-insensitive, and indices found in the lowercased copy are applied
			// to the original text.
			String name = word.toLowerCase();
			String pattern = searchStr.toLowerCase();
			int searchStrLength = pattern.length();
			// Stops at the last index where a full match still fits, e.g. word length 5 and
			// pattern length 2 give i = 0..3. Overlapping matches each get their own span.
			for (int i = 0; i < name.length() - searchStrLength + 1; i++) {
				if (name.startsWith(pattern, i)) {
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(matchSearchColor);
					wordToSpan.setSpan(colorSpan, i, i + searchStrLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return wordToSpan;
	}
}
