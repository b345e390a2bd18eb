// Stand-in for WebRTC (org.webrtc): something that video frames are drawn into.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
