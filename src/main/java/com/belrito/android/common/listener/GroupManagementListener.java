/*
 * Callbacks that update a group by its id with contact strings, or that create a new group.
 */
package com.belrito.android.common.listener;

import java.util.ArrayList;

public interface GroupManagementListener {
    void onUpdateGroup(int groupId, ArrayList<String> contacts);

    void onCreateNewGroup();
}
