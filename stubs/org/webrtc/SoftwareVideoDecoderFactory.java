// Stand-in for WebRTC (org.webrtc): the software video decoders. Nothing is decoded here.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
