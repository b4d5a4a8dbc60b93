/*
 * Callbacks through which the sharing layout reports pinch-zoom scale changes and drag offsets.
 */
package com.belrito.android.common.sharing;

public interface ScreenSharingLayoutListsner {
    public void onScaleChanged(float newScale);
    public void onMoveEvent(float dx, float dy, float scale);
}
