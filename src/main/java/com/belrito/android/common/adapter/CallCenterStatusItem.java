/*
 * Holds one call center status choice: a tag and two string resource ids, one for the status name
 * shown by CallCenterSpinnerAdapter and one for a description.
 */
package com.belrito.android.common.adapter;

public class CallCenterStatusItem {

    private String tag;
    private int statusStringId;
    private int statusDescriptionId;

    public CallCenterStatusItem(String statusTag, int statusStringId, int statusDescriptionId) {
        this.tag = statusTag; 
        this.statusStringId = statusStringId;
        this.statusDescriptionId = statusDescriptionId;
    }

    public String getTag() {
        return tag;
    }

    public int getStatusStringId() {
        return statusStringId;
    }
    
    public int getStatusDescritionId() {
        return statusDescriptionId;
    }
}
