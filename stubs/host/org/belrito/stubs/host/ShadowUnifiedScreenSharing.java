// Stand-in, on the Robolectric host, for the maker's native screen-sharing client (ussclient behind
// UnifiedScreenSharing). There is no sharing server here: a started session connects at once and
// reports so, with the default 11:9 ratio, through the session's IUssCallbacksListener; stopping
// it (by its room, as the app does) reports it offline, from the client's own thread once stop has
// returned. Nothing is drawn on the surface.
package org.belrito.stubs.host;

import com.belrito.uss.IUssCallbacksListener;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(UnifiedScreenSharing.class)
public class ShadowUnifiedScreenSharing {

    /** A started session by its room, with its server (mrb) and listener. */
    private static class Session {
        final String mrb;
        final IUssCallbacksListener listener;

        Session(String mrb, IUssCallbacksListener listener) {
            this.mrb = mrb;
            this.listener = listener;
        }
    }

    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, Object> roomSurfaces = new LinkedHashMap<String, Object>();
    private final Map<String, Integer> roomColors = new LinkedHashMap<String, Integer>();
    private IUssLoggingCallbackListener logListener;
    private boolean logging;

    /** The rooms whose session runs. */
    public synchronized List<String> getRooms() {
        return new ArrayList<String>(sessions.keySet());
    }

    @Implementation
    protected boolean initInstance() {
        return true;
    }

    @Implementation
    protected void initSurface(Object surface, String room) {
        roomSurfaces.put(room, surface);
    }

    @Implementation
    protected void replaceSurface(Object surface, String room) {
        roomSurfaces.put(room, surface);
    }

    @Implementation
    protected void setBackgroundColorForRoom(int color, String room) {
        roomColors.put(room, color);
    }

    @Implementation
    protected void start(String mrb, int port, String myJid, String room, IUssCallbacksListener listener) {
        Session session = new Session(mrb, listener);
        synchronized (this) {
            sessions.put(room, session);
        }
        log("start " + mrb + ":" + port + " " + room);
        listener.onStateChanged(UnifiedScreenSharing.USS_STATE_Connecting, UnifiedScreenSharing.USS_STATUS_Code_No_Error, room);
        listener.onStateChanged(UnifiedScreenSharing.USS_STATE_Connected, UnifiedScreenSharing.USS_STATUS_Code_No_Error, room);
        listener.onRatioUpdated(UnifiedScreenSharing.DEFAULT_RATIO, room);
    }

    @Implementation
    protected void createRoom(String room, int port, String mrb, int peopleCount, String myJid, String password,
            String displayName, String vdn) {
        log("createRoom " + room);
    }

    /** Leaves the room's session; the client reports it offline from its own thread once this call has returned. */
    @Implementation
    protected synchronized void stop(String room) {
        final Session session = sessions.remove(room);
        if (session != null) {
            log("stop " + session.mrb + " " + room);
            new Thread("uss stop " + room) {
                @Override
                public void run() {
                    synchronized (ShadowUnifiedScreenSharing.this) { // held by stop until it returns
                        session.listener.onStateChanged(UnifiedScreenSharing.USS_STATE_Offline,
                                UnifiedScreenSharing.USS_STATUS_Code_No_Error, room);
                    }
                }
            }.start();
        }
    }

    @Implementation
    protected void stopAll() {
        String[] rooms;
        synchronized (this) {
            rooms = sessions.keySet().toArray(new String[0]);
        }
        for (String room : rooms) {
            stop(room);
        }
    }

    @Implementation
    protected void release() {
        stopAll();
        roomSurfaces.clear();
        roomColors.clear();
    }

    @Implementation
    protected boolean addCertificate(byte[] certInBytes) {
        return certInBytes != null && certInBytes.length > 0;
    }

    @Implementation
    protected void registerUssLogingCallback(IUssLoggingCallbackListener cb) {
        logListener = cb;
    }

    @Implementation
    protected void enableLoggingCalback(boolean enable) {
        logging = enable;
    }

    @Implementation
    protected void giveFloor(String room) {
        log("giveFloor " + room);
    }

    private void log(String message) {
        if (logging && logListener != null) {
            logListener.onLog("uss", message);
        }
    }
}
