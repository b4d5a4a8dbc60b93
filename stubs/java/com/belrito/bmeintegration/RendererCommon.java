// Stand-in for the media engine's RendererCommon (renderer scaling types and events), which can't be had here.
package com.belrito.bmeintegration;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
    }
}
