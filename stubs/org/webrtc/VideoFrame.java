// Stand-in for WebRTC (org.webrtc): a video frame. The stand-in captures no pixels, so no frame is
// ever made; the type only completes VideoSink.
package org.webrtc;

public class VideoFrame {
    private VideoFrame() {
    }
}
