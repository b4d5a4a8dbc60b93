/*
 * Shows a call's video by serving the media engine its two SurfaceViews: it registers itself with
 * the SIP call manager in onCreate and unregisters in onDestroy. showVideo, setOnHold and setMuted
 * may be called before the views exist. They only store flags, which updateViews applies once the
 * view is inflated and again on every later change. Taps on the hold and mute marks become
 * function codes for the call's listener, and a tap on the remote video is forwarded to a parent
 * CallFragment. Aspect-ratio reports resize a surface's height from its laid-out width.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.webrtc.WebRtcMediaListener;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The video of a call, inside the call view: the remote video fills it, the own
 * camera is shown small in a corner. While it is shown it hands its surfaces to the
 * media engine (as its {@link WebRtcMediaListener}); the hold and mute marks it shows
 * switch hold and mute through the call's {@link CallFunctionEventListener}.
 */
public class VideoCallFragment extends Fragment implements WebRtcMediaListener, View.OnClickListener {

    /**
     * May be null, in which case notifyFunction drops hold and mute taps.
     */
    private CallFunctionEventListener videoCallEventListener;
    private SurfaceView remoteVideo;
    private SurfaceView localVideo;
    private View holdMark;
    private View muteMark;
    private boolean videoShown;
    private boolean onHold;
    /**
     * Starts true, so the hold mark stays enabled until setOnHold says otherwise.
     */
    private boolean holdEnabled = true;
    private boolean muted;

    public void setVideoCallEventListener(CallFunctionEventListener listener) {
        this.videoCallEventListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate, before onCreateView, so between the two the surface getters
        // return null.
        ClientCommonApplication.getInstance().getSipCallManager().setWebRtcMediaListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the manager stops reaching this fragment first.
        ClientCommonApplication.getInstance().getSipCallManager().removeWebRtcMediaListener();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_call_fragment, container, false);
        remoteVideo = (SurfaceView) view.findViewById(R.id.remote_video);
        localVideo = (SurfaceView) view.findViewById(R.id.local_video);
        // Puts the small local preview's surface above the full-size remote surface, so it is not
        // drawn underneath it.
        localVideo.setZOrderMediaOverlay(true);
        holdMark = view.findViewById(R.id.video_hold_mark);
        muteMark = view.findViewById(R.id.video_mute_mark);
        remoteVideo.setOnClickListener(this);
        holdMark.setOnClickListener(this);
        muteMark.setOnClickListener(this);
        // Applies any state that was set before the views existed.
        updateViews();
        // its surfaces are there: a ringing video call accepted with video is answered now
        if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().shouldAcceptVideoCall()) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().acceptIncomingVideoCall();
        }
        return view;
    }

    /** Shows the video once the call is accepted. */
    public void showVideo() {
        videoShown = true;
        updateViews();
    }

    public void setOnHold(boolean enabled, boolean onHold) {
        this.holdEnabled = enabled;
        this.onHold = onHold;
        updateViews();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        updateViews();
    }

    private void updateViews() {
        // A null remoteVideo means the view is not inflated yet; the flags are kept and applied by
        // the updateViews call in onCreateView.
        if (remoteVideo == null) {
            return;
        }
        // Video stays hidden while on hold even after showVideo. INVISIBLE rather than GONE keeps
        // both surfaces' places and sizes in the layout.
        int video = videoShown && !onHold ? View.VISIBLE : View.INVISIBLE;
        remoteVideo.setVisibility(video);
        localVideo.setVisibility(video);
        holdMark.setVisibility(onHold ? View.VISIBLE : View.GONE);
        // A disabled view gets no clicks, so a disabled hold mark stays visible but ignores taps.
        holdMark.setEnabled(holdEnabled);
        muteMark.setVisibility(muted ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Matched by view identity against the fields set in onCreateView.
        if (v == holdMark) {
            notifyFunction(CallFunctionEventListener.FUNCTION_HOLD);
        } else if (v == muteMark) {
            notifyFunction(CallFunctionEventListener.FUNCTION_MUTE);
        } else if (v == remoteVideo && getParentFragment() instanceof CallFragment) {
            ((CallFragment) getParentFragment()).updateCallControlVisibility();
        }
    }

    private void notifyFunction(int function) {
        if (videoCallEventListener != null) {
            videoCallEventListener.onCallFunctionEvent(function);
        }
    }

    @Override
    public void setLocalSurfaceAspectRatio(final float aspectRatio) {
        setAspectRatio(localVideo, aspectRatio);
    }

    @Override
    public void setRemoteSurfaceAspectRatio(final float aspectRatio) {
        setAspectRatio(remoteVideo, aspectRatio);
    }

    private void setAspectRatio(final SurfaceView surface, final float aspectRatio) {
        // A ratio of zero or less would give an infinite or negative height, so it is ignored.
        if (surface == null || aspectRatio <= 0) {
            return;
        }
        // Posting runs the resize on the UI thread after pending layout. A surface with no width
        // yet is skipped; for example, width 640 at ratio 1.333 gives height 480.
        surface.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = surface.getLayoutParams();
                if (surface.getWidth() > 0) {
                    params.height = (int) (surface.getWidth() / aspectRatio);
                    surface.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public SurfaceView getLocalVideoSurface() {
        // Null until onCreateView has run.
        return localVideo;
    }

    @Override
    public SurfaceView getRemoteVideoSurface() {
        return remoteVideo;
    }
}
