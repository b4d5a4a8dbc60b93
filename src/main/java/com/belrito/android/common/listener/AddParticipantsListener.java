/*
 * Callback that hands a ChatBean to whatever opens a participant chooser for that chat.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

public interface AddParticipantsListener {

    void onAddParticipantChooser(ChatBean chatBean);
}
