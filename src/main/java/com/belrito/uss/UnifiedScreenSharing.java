/*
 * Java front end to a native screen-sharing client from the "ussclient" library, which is loaded
 * when the class loads. The constructor creates the native instance, and init binds a SurfaceView
 * to a room. It does this by registering a holder callback that passes each newly created surface
 * and the current background color to the native side, and by doing so at once if the surface is
 * already valid. Session control, certificate and logging calls are native methods, with listener
 * interfaces carrying results back.
 */
package com.belrito.uss;

import android.graphics.Color;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class UnifiedScreenSharing {
    private static String TAG = "com.belrito.UnifiedScreenSharing";
    /**
     * Pushed to the native side only when init runs or a surface is created, so setBackgroundColor
     * alone does not change a surface that is already shown.
     */
    private int color = Color.GRAY;
    private long m_handle;
    private SurfaceView view;

    public final static double DEFAULT_RATIO = 1.2222222; // 11:9

    public static final int USS_STATE_Offline = 0;
    public static final int USS_STATE_Connected = 1;
    public static final int USS_STATE_Connecting = 2;
    public static final int USS_STATE_Disconnected = 3;
    public static final int USS_STATE_Disconnecting = 4;
    public static final int USS_STATE_JoinRoomResult = 5;
    public static final int USS_STATE_ShareStarted = 6;
    public static final int USS_STATE_SharePaused = 7;
    public static final int USS_STATE_ShareStopped = 8;
    public static final int USS_STATE_RoomClosed = 9;

    public static final int USS_STATUS_Code_No_Error = 0;
    public static final int USS_STATUS_Code_404_Not_Found_Error = 1;
    public static final int USS_STATUS_Code_409_User_Already_Joined = 2;
    public static final int USS_STATUS_Code_503_Capacity_Exceeded = 3;

    static {
        try {
            Log.d(TAG, "Loading tp2 lib");
            Log.d(TAG, "Loading ussclient lib");
            // Throwable is caught because a load failure raises UnsatisfiedLinkError, an Error
            // rather than an Exception; the failure is only logged.
            System.loadLibrary("ussclient");
            Log.d(TAG, "All libs have been loaded");

        } catch (Throwable e) {
            Log.e(TAG, "Can not load native libs");
        }
    }

    public UnifiedScreenSharing() {
        initInstance();
    }

    public static void debugHelper() {
	}

    /**
     * Returns true only when the surface was already valid and was set up during this call. False
     * means setup waits for surfaceCreated. Each call adds another holder callback and none is
     * removed.
     */
    public boolean init(SurfaceView inView, final String room) {
        boolean ret = false;
        view = inView;
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "surfaceDestroyed");
            }

            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated");

                Surface sur = holder.getSurface();
                // Runs every time the holder reports a new surface, so a recreated surface is
                // re-bound to the same room.
                initSurface(sur, room);
                setBackgroundColorForRoom(color, room);
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
        Surface remoteSurface = inView.getHolder().getSurface();
        if (remoteSurface.isValid()) {
            // init native surface
            initSurface(remoteSurface, room);
            setBackgroundColorForRoom(color, room);
            ret = true;
        }
        return ret;
    }

    /**
     * Behaves exactly like init, including adding another holder callback.
     */
    public boolean replace(SurfaceView inView, final String room) {
        return init(inView, room);
    }

    public void setBackgroundColor(int color) {

        this.color = color;
    }

    private native boolean initInstance();

    private native void initSurface(Object surface, String room);

    private native void replaceSurface(Object surface, String room);

    private native void setBackgroundColorForRoom(int color, String room);

    public native void start(String mrb, int port, String myJid, String password, IUssCallbacksListener visionUssCallbackInterface);
    public native void createRoom(String room, int port, String mrb, int peopleCount, String myJid,String password, String displayNme, String VDN);
    public native void stop(String mrb);
    public native void stopAll();
    public native void release();
    public native boolean addCertificate(byte[] certInBytes);

    // Callback receiving log output from the native side
    public native void registerUssLogingCallback(IUssLoggingCallbackListener cb);
    public native void enableLoggingCalback(boolean enable);

	public native void giveFloor(String room);
}
