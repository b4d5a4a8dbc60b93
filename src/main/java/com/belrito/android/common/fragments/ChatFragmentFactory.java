/*
 * Chooses the chat fragment class and its fragment tag. Chat type 2, or the group tag, gives
 * GroupChatFragment and its tag; any other type or tag, including a null tag, gives
 * SingleChatFragment.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;

public class ChatFragmentFactory {

    public static ChatFragment newChatFragment(ChatBean chatBean) {
        if(chatBean.getChatType() == 2) {
            return new GroupChatFragment();
        } else {
            return new SingleChatFragment();
        }
    }

    public static ChatFragment newChatFragment(String chatTag) {
        if(ChatFragment.GROUP_CHAT_FRAGMENT_TAG.equals(chatTag)) {
            return new GroupChatFragment();
        } else {
            return new SingleChatFragment();
        }
    }

    public static String getFragmentTag(ChatBean chatBean) {
        if(chatBean.getChatType() == 2) {
            return ChatFragment.GROUP_CHAT_FRAGMENT_TAG;
        } else {
            return ChatFragment.SINGLE_CHAT_FRAGMENT_TAG;
        }
    }

}
