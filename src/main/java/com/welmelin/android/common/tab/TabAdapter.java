/*
 * Callbacks that a tab's content implements for orientation changes, selection, deselection,
 * clearing and refreshing.
 */
package com.welmelin.android.common.tab;

public interface TabAdapter {
    void onChangeViewOrientation(int orientationMode);
    void onTabSelected();
    void onTabUnselected();
    void onClear();
    void onRefresh();
}
