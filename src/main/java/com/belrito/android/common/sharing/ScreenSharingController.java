/*
 * Coordinates screen sharing for chats: it makes sure at most one room is being shared by stopping
 * other active rooms before starting a new one, and it relays sharing-engine callbacks to a UI
 * listener. When a chat asks to share, a pool task stops every chat with active sharing and
 * records their room ids in stoppingRooms. The requesting chat then waits in waitingToStart. Each
 * stop confirmation arriving through UssCallbacksListener removes its room from that list. When
 * the list becomes empty, the waiting chat is started. Starting means handing the UI listener a
 * callback bound to that chat, and stopping means handing it null.
 */
package com.belrito.android.common.sharing;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingController {

    private static final String TAG = Log.getTagClient(ScreenSharingController.class);

    private ScreenSharingUIListener uiListener;

    public ScreenSharingController(ScreenSharingUIListener uiListener){
        this.uiListener = uiListener;
    }

    /**
     * Chat whose sharing is deferred until every room in stoppingRooms reports stopped. It is set
     * to null again once that chat has been started.
     */
    private ChatBean waitingToStart;

    /**
     * Engine stop calls and state callbacks run here, off the caller's thread. With 10 core
     * threads, a 10-slot queue and up to 30 threads, about 40 tasks can be pending at once. Beyond
     * that, the executor's default policy rejects new tasks with an exception.
     */
    private ThreadPoolExecutor callBacksPool =
            new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));

    /**
     * Room ids for which a stop was requested but not yet confirmed by a state callback. It is
     * filled by handleScreenSharingOnCurrentChat and drained by handleSharingStopped.
     */
    private ArrayList<String> stoppingRooms = new ArrayList<>();

    /**
     * Returns true when nothing was queued: the feature is unlicensed, the chat is null, or the
     * chat already shares. It returns false when the stop-then-start work was handed to the pool,
     * whose result arrives later through callbacks.
     */
    public boolean handleScreenSharingOnCurrentChat(final ChatBean chatBean) {
        boolean operationCompleted = true;
        if (LicenseManager.getInstance().isScreenSharingLicensed() && chatBean != null) {
            Log.started(TAG, "[screen-sharing] handleScreenSharingOnCurrentChat " + chatBean.getTitle());
            if (!chatBean.hasActiveSharing()) {
                operationCompleted = false;
                callBacksPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<ChatBean> chatList = MockMSRPChatManager.getInstance().getChatListInstance();
                        for (ChatBean chat: chatList) {
                            if (chat.hasActiveSharing()) {
                                String roomId = chat.getScreenSharingInfo().getRoomId();
                                Log.d(TAG, "[screen-sharing] stop room: " + roomId);
                                ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(roomId);
                                // Recording the room lets the later stop callback for it release
                                // the pending start.
                                stoppingRooms.add(roomId);
                            }
                        }
                        // No room needed stopping, so start right away. Otherwise the chat is
                        // parked, and handleSharingStopped starts it after the last confirmation.
                        if (stoppingRooms.isEmpty()) {
                            initSharingForChat(chatBean);
                            waitingToStart = null;
                        } else {
                            waitingToStart = chatBean;
                        }
                    }
                });
            }
        }

        return operationCompleted;
    }

    /**
     * Requires a non-null chat. A chat without sharing info is routed to the stop path instead of
     * being started.
     */
    public void initSharingForChat(ChatBean chatBean) {
        if (LicenseManager.getInstance().isScreenSharingLicensed()) {
            Log.started(TAG, "[screen-sharing] initSharingForChat " + chatBean.getTitle());
            if (!chatBean.hasScreenSharingInfo()) {
                stopSharingforChat(chatBean);
            } else {
                // The callback keeps a reference to this chat, so every later state change updates
                // and reports on this chat specifically.
                UssCallbacksListener callback = new UssCallbacksListener(chatBean);
                Log.started(TAG, "[screen-sharing] registerUssCallback " + callback.hashCode());
                uiListener.handleCurrentScreenSharing(callback, chatBean);
            }
        }
    }

    /**
     * The engine stop runs asynchronously on the pool. The UI is told to clear this chat's sharing
     * immediately, possibly before the stop has executed.
     */
    public void stopSharingforChat(final ChatBean chatBean) {
        Log.started(TAG, "[screen-sharing] stopSharingforChat " + chatBean.getTitle());
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                if (chatBean.hasActiveSharing()) {
                    String roomId = chatBean.getScreenSharingInfo().getRoomId();
                    // An empty room id skips the engine call, but the UI is still cleared below.
                    if (!TextUtils.isEmpty(roomId)) {
                        Log.d(TAG, "[screen-sharing] stop room: " + roomId);
                        ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(roomId);
                    }
                }
            }
        });
        uiListener.handleCurrentScreenSharing(null, chatBean);
    }
/*-------------------------------------- Inner classes ----------------------------------*/
    /**
     * Handles the sharing callbacks on the callbacks pool
     */
    private class UssCallbacksListener implements IUssCallbacksListener {

        private ChatBean chat;

        public UssCallbacksListener(ChatBean chat) {
            this.chat = chat;
        }

        /**
         * Processing is moved onto the pool, so the engine's calling thread is not blocked by UI
         * and chat-manager work.
         */
        @Override
        public void onStateChanged(final int state, final int error, final String room) {
            callBacksPool.execute(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "[screen-sharing] onStateChanged chat: " + chat.getTitle() + " room: " + room +
                            " state: " + state + " error: " + error);
                    // Any nonzero error is treated like state 9: the error is reported first if
                    // present, then the sharing info is cleared and the stop handling runs. State
                    // 0 runs only the stop handling and keeps the info.
                    if (state == 9 || error != 0) {
                        if (error != 0) {
                            uiListener.onSharingError(getSharingErrorStringId(error), chat);
                        }
                        MockMSRPChatManager.getInstance().notifyScreenSharingStopped(chat);
                        chat.clearScreenSharingInfo();
                        handleSharingStopped(room);

                    } else if (state == 6 || state == 1) {
                        chat.setActiveSharing(true);
                    } else if (state == 0) {
                        handleSharingStopped(room);

                    }
                }

                // Marks the room as confirmed stopped. Example: with rooms A and B pending, A's
                // callback leaves B in the list, so the UI only clears this chat. B's callback
                // empties the list, and the waiting chat is started instead.
                private void handleSharingStopped(String room) {
                    stoppingRooms.remove(room);
                    chat.setActiveSharing(false);
                    if (stoppingRooms.isEmpty() && waitingToStart != null) {
                        initSharingForChat(waitingToStart);
                        waitingToStart = null;
                    } else {
                        uiListener.handleCurrentScreenSharing(null, chat);
                    }
                }

            });
        }

        /**
         * Unlike onStateChanged, this forwards on the engine's own thread without going through
         * the pool.
         */
        @Override
        public void onRatioUpdated(double v, String room) {
            Log.d(TAG, "[screen-sharing] onRatioUpdated  chat: " + chat.getTitle() + " room: " + room);
            uiListener.onRatioUpdated(v, room);
        }

        /**
         * Error codes 1, 2 and 3 select specific message resources, and any other code falls back
         * to the generic message.
         */
        private int getSharingErrorStringId(int error) {
            int errorId = R.string.uss_error_generic;
            switch (error) {
                case 1:
                    errorId = R.string.uss_error_404;
                    break;

                case 2:
                    errorId = R.string.uss_error_409_already_joined;
                    break;

                case 3:
                    errorId = R.string.uss_error_503;
                    break;

            }
            return errorId;
        }
    }
}
