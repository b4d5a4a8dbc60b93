/*
 * Holds the text and checked flag of one spinner row; SpinnerListAdapter reads both each time it
 * binds that row.
 */
package com.belrito.android.common.adapter;

public class SpinnerListItem {
	
	private CharSequence text;
	/**
	 * Stays false when the one-argument constructor is used.
	 */
	private boolean checked = false;
	
	public SpinnerListItem(CharSequence text) {
		this.text = text;
	}
	
	public SpinnerListItem(CharSequence text, boolean checked) {
		this.text = text;
		this.checked = checked;
	}
	
	public CharSequence getText() {
		return text;
	}
	
	public void setText(CharSequence text) {
		this.text = text; 
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
