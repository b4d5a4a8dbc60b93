/*
 * Back-press callback whose boolean result goes back to the caller for its own use.
 */
package com.belrito.android.common.listener;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
