// Stand-in for WebRTC (org.webrtc): makes the video decoders. Nothing is decoded here.
package org.webrtc;

public interface VideoDecoderFactory {
}
