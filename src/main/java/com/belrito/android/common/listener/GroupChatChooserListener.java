/*
 * Callback that receives a subject and the chosen participant strings for a group chat.
 */
package com.belrito.android.common.listener;

import java.util.ArrayList;

public interface GroupChatChooserListener {
    void onMultipleParticipantsChosen(String subject, ArrayList<String> participants);
}
