/*
 * Callbacks that report fragments added to or removed from a pager, and page switches by index.
 */
package com.belrito.android.common.listener;

import android.support.v4.app.Fragment;

public interface CommunicationPagerListener {
    void pageAdded(Fragment fragment);

    void pageRemoved(Fragment fragment);

    void switchPage(int position);
}
