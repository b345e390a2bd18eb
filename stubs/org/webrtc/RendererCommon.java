// Stand-in for WebRTC (org.webrtc): types shared by the video renderers. No frame is rendered here,
// so there are no renderer events to report.
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
    }
}
