/*
 * Lets the user pick participants for a group chat and returns them to the caller as an activity
 * result. newIntent encodes the current chat into extras, and onCreate reads them back to choose
 * how the fragment is built. A one-to-one chat supplies the buddy JID, while a group chat supplies
 * its session id and current occupants. The fragment reports the choice through
 * onMultipleParticipantsChosen. That method puts the session id and the selected buddies into the
 * result and finishes.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.fragments.GroupChatChooserFragment;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class GroupChatChooserActivity extends ActivityBase
    implements GroupChatChooserListener {

    /**
     * BUDDY_JID_EXTRA, SESSION_ID_EXTRA and IN_CHAT_BUDDIES describe the request. SESSION_ID_EXTRA
     * and SELECTED_BUDDIES_EXTRA also carry the result back to the caller.
     */
    public static final String BUDDY_JID_EXTRA = "BUDDY_JID_EXTRA";
    public static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";
    public static final String SELECTED_BUDDIES_EXTRA =
        "SELECTED_BUDDIES_EXTRA";
    public static final String IN_CHAT_BUDDIES = "IN_CHAT_BUDDIES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (ClientCommonApplication.getInstance().isTablet()) {
            super.applyDialogTheme();
        }

        FragmentManager fm =
            getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Intent intent = getIntent();

        GroupChatChooserFragment fragment = null;
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            String buddyJID = bundle.getString(BUDDY_JID_EXTRA);
            String sessionId = bundle.getString(SESSION_ID_EXTRA);
            ArrayList<String> buddiesInChat = bundle.getStringArrayList(IN_CHAT_BUDDIES);
            // A buddy JID takes precedence over a session id when both are set. With neither, or
            // with no extras at all, the plain fragment is used.
            if (!StringUtils.isEmpty(buddyJID)) {
                fragment = GroupChatChooserFragment
                    .newInstance(buddyJID);
            } else if(!StringUtils.isEmpty(sessionId)){
                fragment = GroupChatChooserFragment
                    .newInstance(sessionId, buddiesInChat);
            } else {
                fragment = new GroupChatChooserFragment();
            }
        } else {
            fragment = new GroupChatChooserFragment();
        }

        // The listener is registered on whichever fragment form was built, so the choice is
        // reported back to this activity.
        fragment.setGroupChatChooserListener(this);

        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    /**
     * Returns RESULT_OK with the chosen session id and buddies, then closes. The caller reads both
     * values from the result intent.
     */
    @Override
    public void onMultipleParticipantsChosen(String sessionId,
        ArrayList<String> buddies) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SESSION_ID_EXTRA, sessionId);
        resultIntent.putExtra(SELECTED_BUDDIES_EXTRA, buddies);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Creates new intent for the activity.
     * @param ctx
     * Context used to create the intent.
     * @param currentChatBean
     * Currently open chat view states.
     * @return
     * Intent representing the activity.
     */
    public static Intent newIntent(Context ctx, ChatBean currentChatBean) {
        // For a single chat, its session id is sent as the buddy JID. For any other bean type, or
        // a null bean, no extras are added and the chooser starts empty.
        Intent intent =
            new Intent(ctx, GroupChatChooserActivity.class);
        if (currentChatBean instanceof SingleChatBean) {
            intent.putExtra(BUDDY_JID_EXTRA,
                currentChatBean.getSessionId());
        } else if(currentChatBean instanceof GroupChatBean){
            intent.putExtra(SESSION_ID_EXTRA,
                currentChatBean.getSessionId());
            intent.putExtra(IN_CHAT_BUDDIES,
                ((GroupChatBean)currentChatBean).getOccupants());
        }
        return intent;
    }
}
