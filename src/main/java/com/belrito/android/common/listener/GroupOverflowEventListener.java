/*
 * Callbacks that receive the Group on which an edit, removal or chat-start action was chosen.
 */
package com.belrito.android.common.listener;

import com.belrito.xmpp.android.extended.Group;

public interface GroupOverflowEventListener {
    void onEditGroup(Group group);

    void onRemoveGroup(Group group);

    void onStartGroupChat(Group group);
}
