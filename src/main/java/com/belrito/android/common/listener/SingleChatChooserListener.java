/*
 * Callback that receives the single chosen participant as a string.
 */
package com.belrito.android.common.listener;

public interface SingleChatChooserListener {
    void onParticipantChosen(String participant);
}
