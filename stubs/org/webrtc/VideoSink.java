// Stand-in for WebRTC (org.webrtc): something that video frames are drawn into. The stand-in captures
// no pixels, so no frame is ever handed to a sink.
package org.webrtc;

public interface VideoSink {
}
