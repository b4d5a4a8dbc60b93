/*
 * Callback that receives the int id of the overflow action chosen while adding a contact.
 */
package com.belrito.android.common.listener;

public interface OnAddContactOverflowEventListener {
    void onAddContactOverflowEvent(int overflowEvenId);
}
