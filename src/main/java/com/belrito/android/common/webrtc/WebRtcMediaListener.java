/*
 * Lets media code set the aspect ratios of the local and remote video surfaces and obtain both
 * surfaces.
 */
package com.belrito.android.common.webrtc;

import android.view.SurfaceView;

public interface WebRtcMediaListener {

	void setLocalSurfaceAspectRatio(float aspectRatio);
	void setRemoteSurfaceAspectRatio(float aspectRatio);
	SurfaceView getLocalVideoSurface();
	SurfaceView getRemoteVideoSurface();
}
