/*
 * Holds one checkable list entry: a tag, a string resource id for its label, and a checked flag
 * that starts false and changes only through setChecked.
 */
package com.belrito.android.common.adapter;

public class CheckedListItem {
    private String tag;
    private int stringId;
    private boolean checked;

    public CheckedListItem(String statusTag, int statusStringId) {
        this.tag = statusTag; 
        this.stringId = statusStringId;
    }

    public String getTag() {
        return tag;
    }
    
    public int getStringId() {
        return stringId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    
}
